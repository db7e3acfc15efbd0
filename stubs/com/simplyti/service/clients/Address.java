// Stand-in for the simplyti service clients library (not served by any registry), written from this project's callers.
package com.simplyti.service.clients;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A host and port, compared by value.
 */
@Getter
@EqualsAndHashCode
@Accessors(fluent = true)
@RequiredArgsConstructor
public class Address {

	private final String host;
	private final int port;

	@Override
	public String toString() {
		return host + ":" + port;
	}

}

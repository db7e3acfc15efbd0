// Stand-in for the simplyti service clients library (not served by any registry), written from this project's callers.
package com.simplyti.service.clients;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A client protocol: its name, whether it runs over TLS and the port used when none is given.
 */
@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@RequiredArgsConstructor
public class Schema {

	private final String name;
	private final boolean ssl;
	private final int defaultPort;

}

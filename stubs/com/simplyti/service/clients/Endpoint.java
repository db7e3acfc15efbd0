// Stand-in for the simplyti service clients library (not served by any registry), written from this project's callers.
package com.simplyti.service.clients;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Where a client connects: a schema and an address. Client pools are kept per endpoint.
 */
@Getter
@EqualsAndHashCode
@Accessors(fluent = true)
@RequiredArgsConstructor
public class Endpoint {

	private final Schema schema;
	private final Address address;

	@Override
	public String toString() {
		return schema.name() + "://" + address;
	}

}

/*
 * Immutable description of where a backend or its forward proxy is reached: scheme, address,
 * optional credentials, URI and options. DefaultProxies turns these values into an Endpoint.
 */
package com.rensatec.arch.qe.vbank.proxy;

import com.simplyti.service.clients.Address;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class BackendAddress {

	/**
	 * Gets the scheme.
	 *
	 */
	@Getter
	private final String scheme;
	/**
	 * Gets the address.
	 *
	 */
	@Getter
	private final Address address;
	/**
	 * Gets the auth.
	 *
	 */
	@Getter
	private final BackendProxyAuth auth;
	/**
	 * Gets the uri.
	 *
	 */
	@Getter
	private final String uri;
	/**
	 * Gets the options.
	 *
	 */
	@Getter
	private final BackendProxyOptions options;

	/**
	 * No argument is checked. A null scheme with a positive port is later resolved as plain TCP.
	 */
	public BackendAddress(final String scheme, final Address address, final BackendProxyAuth auth, final String uri,
			final BackendProxyOptions options) {
		this.scheme = scheme;
		this.address = address;
		this.auth = auth;
		this.uri = uri;
		this.options = options;
	}

}

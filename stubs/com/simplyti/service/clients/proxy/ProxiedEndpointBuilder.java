// Stand-in for the simplyti service clients library (not served by any registry), written from this project's callers.
package com.simplyti.service.clients.proxy;

import com.simplyti.service.clients.Address;
import com.simplyti.service.clients.Endpoint;

/**
 * Builds a {@link ProxiedEndpoint}: optional credentials, then the proxy type and address.
 */
public class ProxiedEndpointBuilder {

	private final Endpoint target;
	private String username;
	private String password;

	ProxiedEndpointBuilder(Endpoint target) {
		this.target = target;
	}

	public ProxiedEndpointBuilder withUsername(String username) {
		this.username = username;
		return this;
	}

	public ProxiedEndpointBuilder withPassword(String password) {
		this.password = password;
		return this;
	}

	public ProxiedEndpoint throughHTTP(String host, int port) {
		return new ProxiedEndpoint(target, new Proxy(Proxy.ProxyType.HTTP, new Address(host, port), username, password));
	}

	public ProxiedEndpoint throughSocks5(String host, int port) {
		return new ProxiedEndpoint(target, new Proxy(Proxy.ProxyType.SOCKS5, new Address(host, port), username, password));
	}

}

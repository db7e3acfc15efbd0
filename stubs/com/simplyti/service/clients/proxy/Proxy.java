// Stand-in for the simplyti service clients library (not served by any registry), written from this project's callers.
package com.simplyti.service.clients.proxy;

import com.simplyti.service.clients.Address;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A proxy that client connections go through, with optional credentials.
 */
@Getter
@EqualsAndHashCode
@Accessors(fluent = true)
@RequiredArgsConstructor
public class Proxy {

	public enum ProxyType {
		HTTP, SOCKS5
	}

	private final ProxyType type;
	private final Address address;
	private final String username;
	private final String password;

}

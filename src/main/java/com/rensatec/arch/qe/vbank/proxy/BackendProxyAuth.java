/*
 * Credentials that DefaultProxies hands to the proxied-endpoint builder when a forward proxy
 * address carries auth.
 */
package com.rensatec.arch.qe.vbank.proxy;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class BackendProxyAuth {

	/**
	 * Gets the username.
	 * 
	 */
	@Getter
	private final String username;
	/**
	 * Gets the password.
	 * 
	 */
	@Getter
	private final String password;

	public BackendProxyAuth(final String username, final String password) {
		this.username = username;
		this.password = password;
	}

}

/*
 * Looks up, by backend name, the default backend address and the forward proxy address to use for
 * that backend. A null map makes its lookups return null.
 */
package com.rensatec.arch.qe.vbank.proxy;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Accessors(fluent = true)
public class DefaultProxyBackendsConfig {

	@Getter
	private final Map<String, BackendAddress> proxies;
	@Getter
	private final Map<String, BackendAddress> backendProxies;

	/**
	 * The no-argument form uses empty immutable maps, so every lookup returns null.
	 */
	public DefaultProxyBackendsConfig() {
		this.proxies = ImmutableMap.of();
		this.backendProxies = ImmutableMap.of();
	}

	public BackendAddress get(final String backend) {
		return search(this.proxies, backend);
	}

	public BackendAddress getProxy(final String backend) {
		return search(this.backendProxies, backend);
	}

	public void addProxy(final String backendName, final BackendAddress backendAddress) {
		// Writes straight into the map given at construction, so that map must be mutable for this
		// call to succeed.
		proxies.put(backendName, backendAddress);
	}

	private BackendAddress search(final Map<String, BackendAddress> list, final String key) {
		if (list != null) {
			return list.get(key);
		}
		return null;
	}

}

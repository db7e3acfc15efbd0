/*
 * Contract for the per-namespace proxy registry. Extending both resource interfaces lets one
 * instance receive namespace and backend lifecycle events.
 */
package com.rensatec.arch.qe.vbank.proxy;

import com.rensatec.arch.qe.vbank.backends.BackendScopedResource;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;

public interface Proxies extends NamespacedResource, BackendScopedResource {

	public BackendProxy get(final String namespace, final String backend);

	public void createProxy(final String backendName, final BackendAddress backendAddress);

	/**
	 * Returns the backend name whose cached endpoint address matches, or null if none matches.
	 */
	public String findEntryByHostnameAndPort(String namespace, String host, Integer port);

}

/*
 * Contract for a per-namespace registry of backends, in which create and remove complete later as
 * futures on the caller's executor while the lookups answer at once from the current state.
 */
package com.rensatec.arch.qe.vbank.backends;

import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

import java.util.Collection;
import java.util.Map;

public interface Backends extends NamespacedResource {

	Future<Backend> create(String namespace, Backend backend, EventExecutor executor);
	
	Future<Void> remove(String namespace, String name, EventExecutor executor);

	Collection<Backend> all(String namespace);

	Backend get(String namespace, String backend);

	Backend findByHostname(String hostname);

	/**
	 * Returns the stored name key together with the backend matching hostname and port in one
	 * namespace, or null.
	 */
	Map.Entry<String, Backend> findEntryByHostnameAndPort(String namespace, String hostname, Integer port);
	
}

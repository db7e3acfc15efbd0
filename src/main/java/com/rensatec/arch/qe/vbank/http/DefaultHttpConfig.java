/*
 * Keeps HTTP protocol settings per namespace and per backend in nested concurrent maps, filled and
 * emptied by namespace and backend lifecycle callbacks. A namespace gets its inner map from
 * namespaceCreated. A backend gets a config only in the namespace "default", and only when the
 * injected default config has an entry for that backend name. getConfig returns null when the
 * namespace or the backend is unknown.
 */
package com.rensatec.arch.qe.vbank.http;

import com.google.common.collect.Maps;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

import java.util.Map;

import javax.inject.Inject;

public class DefaultHttpConfig implements HttpConfig {
	
	private final Map<String,Map<String,HttpProtocolConfig>> values;
	private final DefaultHttpProtocolConfig defaultConfig;

	@Inject
	public DefaultHttpConfig(DefaultHttpProtocolConfig defaultConfig) {
		this.defaultConfig=defaultConfig;
		this.values=Maps.newConcurrentMap();
	}

	@Override
	public void namespaceCreated(String name) {
		this.values.put(name, Maps.newConcurrentMap());
	}

	@Override
	public Future<Void> namespaceRemoved(String name,EventExecutor executor) {
		values.computeIfPresent(name, (x,backends)->{
			backends.keySet().forEach(backend->backendRemoved(name,backend));
			// Returning null from computeIfPresent drops the whole namespace entry.
			return null;
		});
		// The removal above runs synchronously, so an already-succeeded future is returned.
		return executor.newSucceededFuture(null);
	}

	@Override
	public void backendCreated(String namespace, String backend) {
		if (namespace.equals("default")) {
			HttpProtocolConfig config=defaultConfig.get(backend);
			if (config!=null) {
				// Needs namespaceCreated("default") to have run first, because values.get returns
				// null for an unknown namespace.
				values.get(namespace).put(backend,config);				
			}
		}
	}

	@Override
	public void backendRemoved(String namespace, String backend) {
		values.computeIfPresent(namespace, (x,backends)->{ 
			backends.remove(backend);
			return backends;
		});
	}

	@Override
	public HttpProtocolConfig getConfig(String namespace, String backend) {
		if (values.containsKey(namespace)) {
			return values.get(namespace).get(backend);
		}
		return null;
	}

}

/*
 * Base registry shared by both backend strategies: a concurrent map from namespace to a concurrent
 * map of backends by name, with read-only lookups over it. Subclasses fill and empty these maps
 * and also serve as Netty channel initializers.
 */
package com.rensatec.arch.qe.vbank.backends;

import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.google.common.collect.Maps;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public abstract class DefinedBackends extends ChannelInitializer<SocketChannel>{
	
	protected final Map<String, Map<String,Backend>> values;

	public DefinedBackends() {
		values = Maps.newConcurrentMap();
	}
	
	/**
	 * An unknown namespace yields an empty list, never null.
	 */
	public Collection<Backend> all(String namespace){
		if(values.get(namespace)!=null) {
			return values.get(namespace).values();
		}else {
			return Collections.emptyList();
		}
	}
	
	public Backend get(String namespace, String name){
		Map<String, Backend> backends = values.get(namespace);
		if(backends==null) {
			return null;
		}else {
			return backends.get(name);
		}
	}
	
	public Map.Entry<String, Backend> findEntryByHostnameAndPort(String namespace, String hostname, Integer port) {
		for(Map.Entry<String, Backend> entry : values.get(namespace).entrySet()) {
			Backend backend = entry.getValue();
			// A backend with no hostname counts as localhost and one with no port counts as 80, so
			// asking for ("localhost", 80) matches a backend that set neither.
			String backendHost = backend.hostname()==null ? "localhost" : backend.hostname();
			Integer backendPort = backend.port()==null ? 80 : backend.port();
			if(backendHost.equals(hostname) && backendPort.equals(port)) {
				return entry;
			}
		}
		return null;
	}
}

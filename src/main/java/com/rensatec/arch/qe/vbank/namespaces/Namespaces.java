/*
 * Registry of namespace names: create by name alone or with backends built asynchronously, remove
 * asynchronously, list every name, and look one up by name.
 */
package com.rensatec.arch.qe.vbank.namespaces;

import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.namespaces.api.Namespace;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

import java.util.Collection;
import java.util.Map;

public interface Namespaces {
	
	void create(String name);
	
	Future<Namespace> create(String name, Map<String, Backend> backends, EventExecutor executor);
	
	Future<Void> remove(String name, EventExecutor executor);
	
	Collection<String> all();

	String get(String name);

}

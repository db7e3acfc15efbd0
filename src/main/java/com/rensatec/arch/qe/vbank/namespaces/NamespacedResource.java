/*
 * Callback contract for components holding per-namespace state, set up and torn down with the
 * namespace.
 */
package com.rensatec.arch.qe.vbank.namespaces;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

public interface NamespacedResource{
	
	void namespaceCreated(String name);
	
	Future<Void> namespaceRemoved(String name, EventExecutor executor);

}

/*
 * Callback pair told the namespace and name of each backend added or removed.
 */
package com.rensatec.arch.qe.vbank.backends;

public interface BackendScopedResource {

	void backendCreated(String namespace,String name);

	void backendRemoved(String namespace, String name);
	
}

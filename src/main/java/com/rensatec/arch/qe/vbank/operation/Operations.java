/*
 * Store of per-session operation request counts that also follows namespace and backend lifecycles
 * through the callbacks it extends.
 */
package com.rensatec.arch.qe.vbank.operation;

import com.rensatec.arch.qe.vbank.backends.BackendScopedResource;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.jsoniter.any.Any;

import java.util.Map;

public interface Operations extends NamespacedResource,BackendScopedResource {

	void operationRequest(String namespace, String backend, String session, OperationRequest operationRequest);
	
	Map<Any,OperationCounter> get(String namespace, String backend, String session);
	
	OperationCounter get(String namespace, String backend, String session, OperationRequest operationRequest);

	/**
	 * Resets the counts under every backend of one namespace.
	 */
	void clear(String namespace);

}

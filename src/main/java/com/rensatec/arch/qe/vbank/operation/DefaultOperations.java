/*
 * Counts operation requests per namespace, backend and session in nested concurrent maps keyed
 * last by the request's JSON form. Namespace and backend levels are made only by the lifecycle
 * callbacks, so namespaceCreated and backendCreated must run before counts under them are recorded
 * or read; session maps appear on first access.
 */
package com.rensatec.arch.qe.vbank.operation;

import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.google.common.collect.Maps;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

import java.util.Map;

public class DefaultOperations implements Operations {

	/**
	 * namespace, then backend, then session, then operation key, then its counter.
	 */
	private final Map<String,Map<String,Map<String,Map<Any,OperationCounter>>>> values;
	
	public DefaultOperations() {
		this.values=Maps.newConcurrentMap();
	}
	
	@Override
	public void operationRequest(String namespace, String backend, String session, OperationRequest operationRequest) {
		// Serializes the request and parses it back into a JSON value used as the map key, so
		// counting relies on that value's equality.
		Any operationKey = JsonIterator.deserialize(JsonStream.serialize(operationRequest));
		Map<Any, OperationCounter> backendHolder = get(namespace, backend, session);
		backendHolder.computeIfAbsent(operationKey,k->new OperationCounter()).count();
	}
	
	@Override
	public Map<Any, OperationCounter> get(String namespace, String backend, String session) {
		// No null checks: the namespace and backend must already be registered.
		Map<String,Map<Any,OperationCounter>> backendHolder = this.values.get(namespace).get(backend);
		return backendHolder.computeIfAbsent(session,k->Maps.newConcurrentMap());
	}

	@Override
	public OperationCounter get(String namespace, String backend, String session, OperationRequest operationRequest) {
		// Builds the key the same way as operationRequest; returns null when that request was
		// never counted.
		Any operationKey = JsonIterator.deserialize(JsonStream.serialize(operationRequest));
		return get(namespace, backend, session).get(operationKey);
	}
	
	@Override
	public void namespaceCreated(String name) {
		this.values.putIfAbsent(name, Maps.newConcurrentMap());
	}

	@Override
	public Future<Void> namespaceRemoved(String name, EventExecutor executor) {
		// Returning null removes the namespace entry; the work is synchronous, so an already
		// succeeded future is returned.
		this.values.computeIfPresent(name, (k,v)->{
			v.keySet().forEach(b->backendRemoved(name, b));
			return null;
		});
		return executor.newSucceededFuture(null);
	}
	
	@Override
	public void backendCreated(String namespace, String backend) {
		this.values.get(namespace).putIfAbsent(backend, Maps.newConcurrentMap());
	}
	
	@Override
	public void backendRemoved(String namespace, String backend) {
		this.values.computeIfPresent(namespace, (k,v)->{ 
			// Keeps the namespace entry and drops only that backend's sessions and counters.
			v.remove(backend);
			return v;
		});
	}
	
	@Override
	public void clear(String namespace) {
		// Removes every session of each backend in the namespace but keeps the backend entries; an
		// unknown namespace is ignored.
		if(this.values!=null) {
			if(this.values.get(namespace)!=null) {
				this.values.get(namespace).values().forEach(Map::clear);
			}
		}
	}
	
	
}

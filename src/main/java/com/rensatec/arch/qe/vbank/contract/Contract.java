/*
 * Pairs an operation with input and output field description maps keyed by K. matchRequest
 * delegates to the operation's match, passing a supplier of an empty map. DefaultContracts treats
 * a null result from matchRequest as no match.
 */
package com.rensatec.arch.qe.vbank.contract;

import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import java.util.Collections;
import java.util.Map;

public abstract class Contract<K,I extends Operation<?>,T extends FieldDescription<K,T>> {
	
	private final I operation;
	private final Map<K,T> inputFields;
	private final Map<K, T> outputFields;
	
	public ServiceRequest<?> matchRequest(ServiceRequest<?> msg){
		return operation.match(Collections::emptyMap, msg);
	}

	public I operation() {
		return operation;
	}

	public Map<K, T> inputFields() {
		return inputFields;
	}

	public Map<K, T> outputFields() {
		return outputFields;
	}

	public Contract(I operation, Map<K, T> inputFields, Map<K, T> outputFields) {
		super();
		this.operation = operation;
		this.inputFields = inputFields;
		this.outputFields = outputFields;
	}

}

/*
 * Wraps an OperationRequest as a ServiceRequest so that contracts can be matched against it. id,
 * startInstant, request and data all return null, so only operationRequest and the attribute map
 * carry anything.
 */
package com.rensatec.arch.qe.vbank.contract;

import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.RequestId;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

import io.netty.util.DefaultAttributeMap;

import java.time.Instant;

public class OperationServiceRequest extends DefaultAttributeMap implements ServiceRequest<Void>{

	private final OperationRequest operation;
	
	public OperationServiceRequest(OperationRequest operation) {
		super();
		this.operation=operation;
	}

	@Override
	public RequestId id() {
		return null;
	}

	@Override
	public Instant startInstant() {
		return null;
	}

	@Override
	public OperationRequest operationRequest() {
		return operation;
	}

	@Override
	public Void request() {
		return null;
	}

	@Override
	public Any data() {
		return null;
	}

}

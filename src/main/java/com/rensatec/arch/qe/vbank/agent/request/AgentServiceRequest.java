/*
 * Holds one agent request as a ServiceRequest with no payload. It keeps an id, a start instant,
 * the decoded operation request and the raw JSON data, and netty's DefaultAttributeMap adds
 * per-request attributes.
 */
package com.rensatec.arch.qe.vbank.agent.request;

import com.rensatec.arch.qe.vbank.request.LiteralRequestId;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.RequestId;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

import io.netty.util.DefaultAttributeMap;

import java.time.Instant;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent=true)
public class AgentServiceRequest extends DefaultAttributeMap implements ServiceRequest<Void> {
	
	@Getter
	private RequestId id;
	
	@Getter
	private Instant startInstant;
	
	@Getter
	private final OperationRequest operationRequest;
	
	@Getter
	private final Any data;
	
	public AgentServiceRequest(String id, Instant startInstant, OperationRequest operationRequest, Any data) {
		// Callers pass the id as plain text, which is wrapped in a LiteralRequestId here.
		this.id = new LiteralRequestId(id);
		this.startInstant = startInstant;
		this.operationRequest = operationRequest;
		this.data = data;
	}

	/**
	 * Always null because the type parameter is Void; the request's content is in operationRequest
	 * and data.
	 */
	@Override
	public Void request() {
		return null;
	}
	
}

/*
 * Abstract base for service requests that carry an attribute map, a start instant, the operation
 * request, the typed raw request and processed data.
 */
package com.rensatec.arch.qe.vbank.request;

import com.jsoniter.any.Any;

import io.netty.util.DefaultAttributeMap;

import java.time.Instant;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent=true)
@ToString(of = {"operationRequest", "data"})
public abstract class DefaultDataServiceRequest<T> extends DefaultAttributeMap implements ServiceRequest<T> {

	// Each instance gets its own fresh id; being protected and non-final, subclasses may replace
	// it.
	protected RequestId id = new DefaultRequestId();
	protected Instant startInstant;
	protected final OperationRequest operationRequest;	
	protected final T request;
	// Holds the processed data, which may differ from the raw request body.
	protected final Any data;
	
	public DefaultDataServiceRequest(Instant startInstant, OperationRequest operationRequest, T request, Any data) {
		this.startInstant = startInstant;
		this.operationRequest = operationRequest;
		this.request = request;
		this.data = data;
	}

}

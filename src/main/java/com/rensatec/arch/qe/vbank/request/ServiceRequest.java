package com.rensatec.arch.qe.vbank.request;

import com.jsoniter.any.Any;

import io.netty.util.AttributeMap;

import java.time.Instant;

/**
 * A received request; as an AttributeMap it can also carry extra attributes per request.
 */
public interface ServiceRequest<T> extends AttributeMap {

	RequestId id();
	
	Instant startInstant();
	
	OperationRequest operationRequest();
	
	T request();
	
	/**
	 * Request data as processed by the application.
	 * This is not the same as request body.
	 */
	Any data();
	
}

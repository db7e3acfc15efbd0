/*
 * A service request that holds an inbound Netty FullHttpRequest together with the service class
 * name resolved for it. All ReferenceCounted calls forward to that HTTP request, so releasing the
 * wrapper releases the request buffer. Copies built by HttpInvokerOperation wrap the same
 * FullHttpRequest and so share one reference count.
 */
package com.rensatec.arch.qe.vbank.httpinvoker.request;

import com.rensatec.arch.qe.vbank.request.DefaultDataServiceRequest;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.jsoniter.any.Any;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.util.ReferenceCounted;

import java.time.Instant;

public class HttpInvokerServiceRequest extends DefaultDataServiceRequest<FullHttpRequest> implements ReferenceCounted{

	private final String serviceClass;
	
	/**
	 * msg comes before data here, but the parent constructor takes them the other way round.
	 */
	public HttpInvokerServiceRequest(Instant startInstant, OperationRequest operationRequest, String serviceClass, Any data, FullHttpRequest msg) {
		super(startInstant, operationRequest, msg, data);
		this.serviceClass=serviceClass;
	}

	@Override
	public int refCnt() {
		// The wrapper has no counter of its own; the count is the request's.
		return request().refCnt();
	}

	@Override
	public ReferenceCounted retain() {
		request().retain();
		return this;
	}

	@Override
	public ReferenceCounted retain(int increment) {
		request().retain(increment);
		return this;
	}

	@Override
	public ReferenceCounted touch() {
		request().touch();
		return this;
	}

	@Override
	public ReferenceCounted touch(Object hint) {
		request().touch(hint);
		return this;
	}

	@Override
	public boolean release() {
		return request().release();
	}

	@Override
	public boolean release(int decrement) {
		return request().release(decrement);
	}

	/**
	 * Returns the constructor argument unchanged, which may be null.
	 */
	public String serviceClass() {
		return serviceClass;
	}
	
}

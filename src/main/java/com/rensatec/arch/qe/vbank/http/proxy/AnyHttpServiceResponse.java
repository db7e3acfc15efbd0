/*
 * Pairs a request, its protocol data and its parsed output with the FullHttpResponse from the
 * backend, and makes the pair reference-counted by forwarding every count operation to that
 * response. Retain and touch return the wrapper itself, so code holding it as ReferenceCounted
 * keeps the wrapper.
 */
package com.rensatec.arch.qe.vbank.http.proxy;

import com.rensatec.arch.qe.vbank.proxy.response.ProxyDataServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.ReferenceCounted;

public class AnyHttpServiceResponse extends ProxyDataServiceResponse<FullHttpResponse> implements ReferenceCounted {

	public AnyHttpServiceResponse(ServiceRequest<?> request, Any protocolData, Any output, FullHttpResponse response) {
		super(request, protocolData, output, true, response);
	}

	@Override
	public int refCnt() {
		return response().refCnt();
	}

	@Override
	public ReferenceCounted retain() {
		response().retain();
		return this;
	}

	@Override
	public ReferenceCounted retain(int increment) {
		response().retain(increment);
		return this;
	}

	@Override
	public ReferenceCounted touch() {
		response().touch();
		return this;
	}

	@Override
	public ReferenceCounted touch(Object hint) {
		response().touch(hint);
		return this;
	}

	/**
	 * Wrappers built around the same response share its single count, so releasing any one of them
	 * affects all of them.
	 */
	@Override
	public boolean release() {
		return response().release();
	}

	@Override
	public boolean release(int decrement) {
		return response().release(decrement);
	}

}

/*
 * Wraps a decoded HTTP invoker reply as a proxy data response that also holds the Netty
 * FullHttpResponse it came from. Every ReferenceCounted method forwards to that response, so
 * releasing the wrapper releases the response buffer. retain and touch return the wrapper instead
 * of the response, so chained calls keep the wrapper type.
 */
package com.rensatec.arch.qe.vbank.httpinvoker.proxy;

import com.rensatec.arch.qe.vbank.proxy.response.ProxyDataServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.ReferenceCounted;

public class HttpInvokerServiceResponse extends ProxyDataServiceResponse<FullHttpResponse> implements ReferenceCounted {

	public HttpInvokerServiceResponse(ServiceRequest<?> request, Any protocolData, Any output, FullHttpResponse response) {
		super(request, protocolData, output, true, response);
	}
	
	@Override
	public int refCnt() {
		// The wrapper keeps no counter of its own, so this is the response's current count.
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

	@Override
	public boolean release() {
		return response().release();
	}

	@Override
	public boolean release(int decrement) {
		return response().release(decrement);
	}
}

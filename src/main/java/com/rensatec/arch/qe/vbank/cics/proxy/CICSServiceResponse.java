/*
 * Service response that wraps a decoded CICSResponse together with its raw bytes and protocol
 * data. Its Netty reference count is the wrapped response's count, because every ReferenceCounted
 * method forwards to response().
 */
package com.rensatec.arch.qe.vbank.cics.proxy;

import com.rensatec.arch.qe.vbank.cics.domain.CICSResponse;
import com.rensatec.arch.qe.vbank.proxy.response.ProxyRawServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

import io.netty.util.ReferenceCounted;

/**
 * Host messaging server response with the CICS service response.
 *
 */
public class CICSServiceResponse extends ProxyRawServiceResponse<CICSResponse> implements ReferenceCounted {

	public CICSServiceResponse(final ServiceRequest<?> request, final Any protocolData, final byte[] output,
			final CICSResponse response) {
		super(request, protocolData, output, true, response);
	}

	@Override
	public int refCnt() {
		return response().refCnt();
	}

	@Override
	public ReferenceCounted retain() {
		response().retain();
		// Returns the wrapper rather than the response, so that chained calls keep the service
		// response type.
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
		// Following the ReferenceCounted contract, this returns true only when the wrapped
		// response's count reaches zero.
		return response().release();
	}

	@Override
	public boolean release(int decrement) {
		return response().release(decrement);
	}
}

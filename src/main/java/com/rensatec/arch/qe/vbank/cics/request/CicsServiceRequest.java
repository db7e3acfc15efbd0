/*
 * Service request that holds a CICSRequest and shares its Netty reference count. Each
 * ReferenceCounted method delegates to request(), so retaining or releasing this wrapper retains
 * or releases the underlying request.
 */
package com.rensatec.arch.qe.vbank.cics.request;

import com.rensatec.arch.qe.vbank.cics.coder.CICSRequest;
import com.rensatec.arch.qe.vbank.request.DefaultDataServiceRequest;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.jsoniter.any.Any;

import io.netty.util.ReferenceCounted;

import java.time.Instant;

/**
 * Service request containing a reference to the host messaging server
 * request.
 *
 */
public class CicsServiceRequest extends DefaultDataServiceRequest<CICSRequest> implements ReferenceCounted {

	public CicsServiceRequest(Instant startInstant, final OperationRequest operationRequest, final Any data,
			final CICSRequest request) {
		// The superclass takes the request before the data, the reverse of this constructor's
		// parameter order.
		super(startInstant, operationRequest, request, data);
	}

	@Override
	public int refCnt() {
		return request().refCnt();
	}

	@Override
	public ReferenceCounted retain() {
		request().retain();
		// Returns the wrapper rather than the request, so that callers chaining retain() keep the
		// service request type.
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
}

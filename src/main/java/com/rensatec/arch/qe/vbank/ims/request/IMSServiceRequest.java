/*
 * A service request whose reference count is that of the wrapped IMS user-written request. Every
 * ReferenceCounted method delegates to request(), so retaining or releasing this object retains or
 * releases that request.
 */
package com.rensatec.arch.qe.vbank.ims.request;

import com.rensatec.arch.qe.vbank.ims.domain.IMSUserWrittenRequest;
import com.rensatec.arch.qe.vbank.request.DefaultDataServiceRequest;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.jsoniter.any.Any;

import io.netty.util.ReferenceCounted;

import java.time.Instant;

public class IMSServiceRequest extends DefaultDataServiceRequest<IMSUserWrittenRequest> implements ReferenceCounted{

	public IMSServiceRequest(Instant startInstant,OperationRequest operationRequest,Any any, IMSUserWrittenRequest request) {
		super(startInstant,operationRequest, request, any);
	}

	@Override
	public int refCnt() {
		return request().refCnt();
	}

	/**
	 * Returns this rather than the inner request's result, so chained calls keep the wrapper type.
	 */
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
		// True only when the inner request's count reaches zero and it is deallocated.
		return request().release();
	}

	@Override
	public boolean release(int decrement) {
		return request().release(decrement);
	}

	
	
}

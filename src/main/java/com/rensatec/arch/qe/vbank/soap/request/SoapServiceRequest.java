/*
 * Carries a SOAP call as the raw Netty FullHttpRequest plus its parsed data and operation request,
 * and makes the wrapper itself reference counted by forwarding every count operation to the
 * wrapped HTTP message. Releasing the wrapper down to zero therefore frees the message's buffer,
 * while retain and touch return the wrapper so chained calls keep its type.
 */
package com.rensatec.arch.qe.vbank.soap.request;

import com.rensatec.arch.qe.vbank.request.DefaultDataServiceRequest;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.jsoniter.any.Any;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.util.ReferenceCounted;

import java.time.Instant;

public class SoapServiceRequest extends DefaultDataServiceRequest<FullHttpRequest> implements ReferenceCounted {

    public SoapServiceRequest(final Instant startInstant, final OperationRequest operationRequest, 
            Any data, final FullHttpRequest msg) {
        // The superclass takes the message before the parsed data, the reverse of this
        // constructor's order.
        super(startInstant, operationRequest, msg, data);
    }

    @Override
    public int refCnt() {
        return this.request().refCnt();
    }

    @Override
    public ReferenceCounted retain() {
        this.request().retain();
        return this;
    }

    @Override
    public ReferenceCounted retain(final int increment) {
        this.request().retain(increment);
        return this;
    }

    @Override
    public ReferenceCounted touch() {
        this.request().touch();
        return this;
    }

    @Override
    public ReferenceCounted touch(final Object hint) {
        this.request().touch(hint);
        return this;
    }

    @Override
    public boolean release() {
        return this.request().release();
    }

    @Override
    public boolean release(final int decrement) {
        return this.request().release(decrement);
    }

}

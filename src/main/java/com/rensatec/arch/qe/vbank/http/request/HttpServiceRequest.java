/*
 * Carries a Netty FullHttpRequest together with its start instant, operation request and decoded
 * data. Every ReferenceCounted call is passed on to that wrapped message, so retaining or
 * releasing the service request changes the count of the underlying HTTP request itself.
 */
package com.rensatec.arch.qe.vbank.http.request;

import com.rensatec.arch.qe.vbank.request.DefaultDataServiceRequest;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.jsoniter.any.Any;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.util.ReferenceCounted;

import java.time.Instant;

public class HttpServiceRequest extends DefaultDataServiceRequest<FullHttpRequest> implements ReferenceCounted{

    public HttpServiceRequest(Instant startInstant,OperationRequest operationRequest, Any data,FullHttpRequest msg) {
        // The superclass takes the message before the data, the reverse of this constructor's
        // order.
        super(startInstant, operationRequest, msg,data);
    }

    @Override
    public int refCnt() {
        return request().refCnt();
    }

    @Override
    public ReferenceCounted retain() {
        this.request().retain();
        // Returns the wrapper rather than the message, so chained calls keep working on the
        // service request.
        return this;
    }

    @Override
    public ReferenceCounted retain(int increment) {
        this.request().retain(increment);
        return this;
    }

    @Override
    public ReferenceCounted touch() {
        this.request().touch();
        return this;
    }

    @Override
    public ReferenceCounted touch(Object hint) {
        this.request().touch(hint);
        return this;
    }

    @Override
    public boolean release() {
        // True once the message's count reaches zero and Netty has freed it; the wrapper has no
        // separate count.
        return this.request().release();
    }

    @Override
    public boolean release(int decrement) {
        return this.request().release(decrement);
    }

}

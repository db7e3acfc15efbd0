/*
 * Wraps a backend's full HTTP response as a raw service response and makes the wrapper itself
 * reference-counted by passing every count operation on to that response, so retaining or
 * releasing the wrapper retains or releases the underlying message.
 */
package com.rensatec.arch.qe.vbank.http.proxy;

import com.rensatec.arch.qe.vbank.proxy.response.ProxyRawServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.ReferenceCounted;

public class HttpServiceResponse extends ProxyRawServiceResponse<FullHttpResponse> implements ReferenceCounted {

    public HttpServiceResponse(ServiceRequest<?> request, Any protocolData, byte[] output, FullHttpResponse response) {
        super(request, protocolData, output, true, response);
    }

    @Override
    public int refCnt() {
        return response().refCnt();
    }

    /**
     * Returns the wrapper rather than the response, so a chained call such as "new
     * HttpServiceResponse(...).retain()" still yields the service response.
     */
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

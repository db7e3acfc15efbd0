/*
 * A proxied TCP response that shares its reference count with the ByteBuf it wraps. Every
 * ReferenceCounted call goes to that buffer, so releasing the response frees the bytes.
 */
package com.rensatec.arch.qe.vbank.tcp.proxy;

import com.rensatec.arch.qe.vbank.proxy.response.ProxyDataServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

public class TcpServiceResponse extends ProxyDataServiceResponse<ByteBuf> implements ReferenceCounted {

    public TcpServiceResponse(ServiceRequest<?> request, Any protocolData, Any output, ByteBuf response) {
        super(request, protocolData, output, true, response);
    }

    @Override
    public int refCnt() {
        return response().refCnt();
    }

    @Override
    public ReferenceCounted retain() {
        // Retain and touch return this response rather than the buffer, so chained calls stay on
        // it. From a count of 1, retain() gives 2; two release() calls then return false and then
        // true.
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

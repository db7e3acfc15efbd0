/*
 * Wraps the ByteBuf of one read as a data service request and sends every ReferenceCounted call to
 * that buffer. Netty can therefore release the request like any buffer message, which frees the
 * bytes. The wrapper keeps no count of its own.
 */
package com.rensatec.arch.qe.vbank.tcp.request;

import com.rensatec.arch.qe.vbank.request.DefaultDataServiceRequest;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

import java.time.Instant;

/**
 * The bytes of one read (empty for the connect). Reference counting delegates to that buffer, so
 * releasing this request releases its bytes.
 */
public class TcpServiceRequest extends DefaultDataServiceRequest<ByteBuf> implements ReferenceCounted {

    public TcpServiceRequest(Instant startInstant, OperationRequest operationRequest, ByteBuf request, Any data) {
        super(startInstant, operationRequest, request, data);
    }

    @Override
    public int refCnt() {
        // The buffer's count is reported as it is, so a count of 1 means one release frees the
        // bytes.
        return request().refCnt();
    }

    @Override
    public ReferenceCounted retain() {
        // retain and touch return this rather than the buffer, so chained calls stay on the
        // request type.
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
        // Returns true once the buffer's count reaches zero; after that, request() must not be
        // read.
        return request().release();
    }

    @Override
    public boolean release(int decrement) {
        return request().release(decrement);
    }
}

/*
 * Turns each decoded CICS request into a service request. It gathers the header and, if present,
 * the body into protocol data, and builds an operation from the header's transaction code. It then
 * fires start and span events and forwards the new request. Being sharable, it keeps no
 * per-channel state.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

import com.rensatec.arch.qe.vbank.Contents;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanRequestEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStartRequestEvent;
import com.rensatec.arch.qe.vbank.cics.request.CICSOperationRequest;
import com.rensatec.arch.qe.vbank.cics.request.CicsServiceRequest;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.CharsetUtil;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Base64;

@ChannelHandler.Sharable
public class CICSRequestHandler extends ChannelDuplexHandler {

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
        final CICSRequest req = (CICSRequest) msg;
        // Serializing the header to JSON and parsing it back yields a generic value tree that can
        // sit in the map.
        final ImmutableMap.Builder<Object, Object> protocolData = ImmutableMap.builder()
                .put("headers",
                        JsonIterator.deserialize(
                                JsonStream.serialize(req.header())));
        if (req.content().isReadable()) {
            final ByteBuffer buffer = req.content().nioBuffer();
            // Validation runs on a duplicate so it cannot move the position of the buffer later
            // read by the Base64 encoder. A body that is not valid UTF-8 is stored Base64-encoded
            // instead of as text.
            protocolData.put("body", Contents.isValidUtf8(buffer.duplicate()) ? Any.wrap(req.content().toString(CharsetUtil.UTF_8))
                    : Any.wrap(new String(Base64.getEncoder().encode(buffer).array())));
        }
        final CICSOperationRequest operation = new CICSOperationRequest(req.header().transactionCode());
        final CicsServiceRequest request = new CicsServiceRequest(Instant.now(), operation, Any.wrap((Object) protocolData.build()), req);
        // Both events are raised before the request is forwarded, and both reuse the new request's
        // identifier.
        ctx.fireUserEventTriggered(new ServiceStartRequestEvent(request.id(), operation));
        ctx.fireUserEventTriggered(new ServiceSpanRequestEvent(request.id(), msg));
        ctx.fireChannelRead(request);
    }

}

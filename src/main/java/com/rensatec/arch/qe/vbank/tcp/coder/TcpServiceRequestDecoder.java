/*
 * Turns TCP channel activity into service requests. Registering a channel gives a connect request
 * with an empty buffer and null data. Each read gives a receive request carrying the bytes, their
 * count and their UTF-8 text. Each request goes down the pipeline as a start event, then a span
 * event, then the request itself. With no per-channel state, the handler can be Sharable.
 */
package com.rensatec.arch.qe.vbank.tcp.coder;

import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanRequestEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStartRequestEvent;
import com.rensatec.arch.qe.vbank.tcp.request.ConnectOperationRequest;
import com.rensatec.arch.qe.vbank.tcp.request.ReceiveOperationRequest;
import com.rensatec.arch.qe.vbank.tcp.request.TcpServiceRequest;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.CharsetUtil;

import java.time.Instant;
import java.util.Map;

@ChannelHandler.Sharable
public class TcpServiceRequestDecoder extends ChannelDuplexHandler {

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        fire(ctx, new TcpServiceRequest(Instant.now(), new ConnectOperationRequest(),
                Unpooled.EMPTY_BUFFER, Any.wrapNull()));
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
        ByteBuf data = (ByteBuf) obj;

        // toString leaves the reader index alone, so readableBytes below still counts every byte:
        // the bytes "hi" give a count of 2 and the text "hi".
        String text = data.toString(CharsetUtil.UTF_8);
        // The buffer itself moves into the request instead of being released here.
        fire(ctx, new TcpServiceRequest(Instant.now(), new ReceiveOperationRequest(data.readableBytes(), text),
                data, Any.wrap(data(text))));
    }

    /**
     * The start and span events go first, as the http decoder fires them: the recorder and the
     * events stream begin a request on them.
     */
    private void fire(ChannelHandlerContext ctx, TcpServiceRequest request) {
        ctx.fireUserEventTriggered(new ServiceStartRequestEvent(request.id(), request.operationRequest()));
        ctx.fireUserEventTriggered(new ServiceSpanRequestEvent(request.id(), request.request()));
        ctx.fireChannelRead(request);
    }

    private Map<String, String> data(String text) {
        return ImmutableMap.of("text", text);
    }
}

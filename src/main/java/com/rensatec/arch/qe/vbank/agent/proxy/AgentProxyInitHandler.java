/*
 * Relays one agent answer into the waiting proxy channel. It is built per INIT with the embedded
 * proxy channel and the request being served, so it holds per-exchange state and is not marked
 * sharable.
 */
package com.rensatec.arch.qe.vbank.agent.proxy;

import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

public class AgentProxyInitHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private final EmbeddedChannel agentChannel;
    private final ServiceRequest<?> request;

    public AgentProxyInitHandler(final EmbeddedChannel agentChannel, final ServiceRequest<?> request) {
        this.agentChannel = agentChannel;
        this.request = request;
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final FullHttpRequest msg) throws Exception {
        final byte[] data = new byte[msg.content().readableBytes()];
        msg.content().readBytes(data);
        final Any result = JsonIterator.deserialize(data);
        // Only the response field is used. It becomes both the Any output and, through object(),
        // the plain Java value of the AgentServiceResponse, with null protocol data.
        final Any response = result.get("response");
        agentChannel.writeOneInbound(new AgentServiceResponse(request, Any.wrapNull(), response, response.object()));
        // The agent gets an empty 200 reply. A write from this context reaches only handlers
        // before it, so it goes to the HTTP codec.
        ctx.writeAndFlush(ok());
    }

    private FullHttpResponse ok() {
        final FullHttpResponse response = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1,
            HttpResponseStatus.OK,
            Unpooled.EMPTY_BUFFER
        );
        response.headers().add(HttpHeaderNames.CONTENT_LENGTH, 0);
        return response;
    }
}

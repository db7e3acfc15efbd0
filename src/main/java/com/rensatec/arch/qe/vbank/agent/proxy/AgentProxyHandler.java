/*
 * Links an agent's proxy channel to its frontend connection for one exchange. On INIT it inserts
 * an AgentProxyInitHandler into the frontend pipeline and sends the agent a 204. On FINISH it
 * removes that handler, and every other event passes on unchanged.
 */
package com.rensatec.arch.qe.vbank.agent.proxy;

import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelEvent;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

@ChannelHandler.Sharable
public class AgentProxyHandler extends ChannelInboundHandlerAdapter {

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) throws Exception {
        if (evt.equals(ProxyChannelEvent.INIT)) {
            // Route the agent's next answer on the frontend channel back into this proxy channel
            final Channel frontendChannel = ctx.channel().attr(ProxyBackendHandler.FRONTEND_CHANNEL).get();
            // Both attributes must already be set on this channel. A missing frontend channel ends
            // in a NullPointerException on the next line.
            final ServiceRequest<?> req = ctx.channel().attr(ProxyBackendHandler.REQ_ATT).get();
            // Placed before the named decoder, the init handler consumes the agent's next full
            // request, so that request is never decoded as a service request. The cast requires
            // this channel to be an EmbeddedChannel, and a second INIT before FINISH fails on the
            // duplicate name.
            frontendChannel.pipeline().addBefore(
                "agent-service-decoder",
                "agent-proxy-init-handler",
                new AgentProxyInitHandler((EmbeddedChannel) ctx.channel(), req)
            );
            frontendChannel.writeAndFlush(noContent());
        } else if (evt.equals(ProxyChannelEvent.FINISH)) {
            final Channel frontendChannel = ctx.channel().attr(ProxyBackendHandler.FRONTEND_CHANNEL).get();
            frontendChannel.pipeline().remove("agent-proxy-init-handler");
        } else {
            ctx.fireUserEventTriggered(evt);
        }
    }

    private FullHttpResponse noContent() {
        final FullHttpResponse response = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1,
            HttpResponseStatus.NO_CONTENT,
            Unpooled.EMPTY_BUFFER
        );
        response.headers().add(HttpHeaderNames.CONTENT_LENGTH, 0);
        return response;
    }
}

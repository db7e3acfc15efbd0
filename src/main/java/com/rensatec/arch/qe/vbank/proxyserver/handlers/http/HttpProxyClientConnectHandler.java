package com.rensatec.arch.qe.vbank.proxyserver.handlers.http;

import com.rensatec.arch.qe.vbank.proxyserver.ProxyServerUtils;
import com.rensatec.arch.qe.vbank.proxyserver.handlers.RelayHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

public class HttpProxyClientConnectHandler extends ChannelInboundHandlerAdapter {

    InternalLogger log = InternalLoggerFactory.getInstance(HttpProxyClientConnectHandler.class);
    private final Channel frontendChannel;

    public HttpProxyClientConnectHandler(Channel frontendChannel) {
        this.frontendChannel = frontendChannel;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Once the connection is established, there is no need for us to keep the used HttpProxyClientConnectHandler
        ctx.pipeline().remove(this);

        HttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);

        // relay from backend connection to frontend
        ctx.pipeline().addLast(new RelayHandler(frontendChannel));

        // The answer and the frontend relay are set up in one task of the frontend's event loop, so
        // the first bytes the client sends after the answer already find the relay in place
        frontendChannel.eventLoop().execute(() -> {
            frontendChannel.writeAndFlush(response);
            frontendChannel.pipeline().addLast(new RelayHandler(ctx.channel()));
            // remove the HttpServerCodec if it exists, since from now on it is just binary, not HTTP
            ProxyServerUtils.removeIfExists(frontendChannel, HttpServerCodec.class, log);
        });
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        HttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                                                            HttpResponseStatus.INTERNAL_SERVER_ERROR);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);

        frontendChannel.writeAndFlush(response);
        ProxyServerUtils.closeOnFlush(ctx.channel());
    }
}

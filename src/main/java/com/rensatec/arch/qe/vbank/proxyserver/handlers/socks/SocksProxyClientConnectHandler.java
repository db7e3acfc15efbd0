/*
 * Finishes a SOCKS5 CONNECT once the outgoing connection to the target is active. It swaps itself
 * for a relay toward the client, answers the client with SUCCESS, and starts the reverse relay. If
 * the outgoing connection fails, it answers FAILURE and closes that connection after flushing.
 */
package com.rensatec.arch.qe.vbank.proxyserver.handlers.socks;

import com.rensatec.arch.qe.vbank.proxyserver.ProxyServerUtils;
import com.rensatec.arch.qe.vbank.proxyserver.handlers.RelayHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandResponse;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequest;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;

public class SocksProxyClientConnectHandler extends ChannelInboundHandlerAdapter {

    /**
     * The request is kept so the reply can echo the requested address type, address and port.
     */
    private final Socks5CommandRequest request;
    private final Channel frontChannel;

    public SocksProxyClientConnectHandler(Socks5CommandRequest request, Channel frontChannel) {
        this.request = request;
        this.frontChannel = frontChannel;
    }

    @Override
    public void channelActive(final ChannelHandlerContext ctx) {
        // The handler removes itself first, because it is needed only for this one activation
        // event.
        ctx.pipeline().remove(this);
        ctx.channel().pipeline().addLast(new RelayHandler(frontChannel));

        // Answered from the front channel's event loop with its relay in the same task, so the
        // first bytes the client sends after the answer already find the relay in place
        frontChannel.eventLoop().execute(() -> {
            frontChannel.writeAndFlush(
                new DefaultSocks5CommandResponse(
                    Socks5CommandStatus.SUCCESS,
                    request.dstAddrType(),
                    request.dstAddr(),
                    request.dstPort()
                )
            );
            frontChannel.pipeline().addLast(new RelayHandler(ctx.channel()));
        });

    }

    /**
     * The FAILURE reply carries only the address type. Only the outgoing channel is closed here.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable throwable) {
        frontChannel.writeAndFlush(
            new DefaultSocks5CommandResponse(Socks5CommandStatus.FAILURE, request.dstAddrType()));
        ProxyServerUtils.closeOnFlush(ctx.channel());
    }
}

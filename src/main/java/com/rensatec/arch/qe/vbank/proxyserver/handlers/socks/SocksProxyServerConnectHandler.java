/*
 * Supplies ProxyServerHandler with the target of a SOCKS5 CONNECT request and with the handler for
 * the outgoing connection. SocksProxyServerHandler installs it only after it sees a CONNECT
 * command.
 */
package com.rensatec.arch.qe.vbank.proxyserver.handlers.socks;

import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.proxy.Proxies;
import com.rensatec.arch.qe.vbank.proxyserver.handlers.ProxyServerHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.socksx.SocksMessage;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequest;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class SocksProxyServerConnectHandler extends ProxyServerHandler<SocksMessage> {

    public SocksProxyServerConnectHandler(EventLoopGroup eventLoopGroup, Backends backends, Proxies proxies) {
        super(eventLoopGroup, backends, proxies);
    }

    /**
     * Messages other than command requests yield null. Otherwise the address comes from the
     * requested host and port, for example dstAddr "example.com" and dstPort 443.
     */
    @Override
    protected SocketAddress retrieveAddress(SocksMessage msg) {
        if (msg instanceof Socks5CommandRequest) {
            Socks5CommandRequest request = ((Socks5CommandRequest) msg);

            return new InetSocketAddress(request.dstAddr(), request.dstPort());
        }

        return null;
    }

    /**
     * The cast assumes a Socks5CommandRequest, which is what SocksProxyServerHandler fires to this
     * handler.
     */
    @Override
    protected ChannelHandler handler(ChannelHandlerContext ctx, SocksMessage msg) {
        return new SocksProxyClientConnectHandler((Socks5CommandRequest) msg, ctx.channel());
    }
}

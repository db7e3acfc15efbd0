/*
 * Prepares each accepted channel for SOCKS proxying. SocksPortUnificationServerHandler detects the
 * SOCKS version from the first bytes and decodes the client's messages, and a fresh
 * SocksProxyServerHandler then runs the handshake. The shared instance keeps only the event loop
 * group, backends and proxies given to it.
 */
package com.rensatec.arch.qe.vbank.proxyserver.handlers.socks;

import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.proxy.Proxies;
import com.rensatec.arch.qe.vbank.proxyserver.handlers.ProxyServerChannelInitializer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.socksx.SocksPortUnificationServerHandler;

@ChannelHandler.Sharable
public class SocksProxyServerChannelInitializer extends ProxyServerChannelInitializer {

    private final EventLoopGroup eventLoopGroup;
    private final Backends backends;
    private final Proxies proxies;

    public SocksProxyServerChannelInitializer(EventLoopGroup eventLoopGroup, Backends backends, Proxies proxies) {
        this.eventLoopGroup = eventLoopGroup;
        this.backends = backends;
        this.proxies = proxies;
    }

    @Override
    protected void initChannel(Channel ch) {
        // This handler must come before the SOCKS handler so that the latter receives SocksMessage
        // objects rather than bytes.
        ch.pipeline().addLast(new SocksPortUnificationServerHandler());
        ch.pipeline().addLast(new SocksProxyServerHandler(eventLoopGroup, backends, proxies));
    }
}

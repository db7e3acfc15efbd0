/*
 * Sets up each accepted channel for HTTP proxying: an HTTP codec turns bytes into request objects,
 * and a fresh HttpProxyServerHandler reads them to find a CONNECT target. One instance serves
 * every channel and holds only the event loop group, backends and proxies it was given.
 */
package com.rensatec.arch.qe.vbank.proxyserver.handlers.http;

import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.proxy.Proxies;
import com.rensatec.arch.qe.vbank.proxyserver.handlers.ProxyServerChannelInitializer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http.HttpServerCodec;

@ChannelHandler.Sharable
public class HttpProxyServerChannelInitializer extends ProxyServerChannelInitializer {

    private final EventLoopGroup eventLoopGroup;
    private final Backends backends;
    private final Proxies proxies;

    public HttpProxyServerChannelInitializer(EventLoopGroup eventLoopGroup, Backends backends, Proxies proxies) {
        this.eventLoopGroup = eventLoopGroup;
        this.backends = backends;
        this.proxies = proxies;
    }

    @Override
    protected void initChannel(Channel ch) {
        // The codec comes first so the handler after it receives HttpObject messages rather than
        // raw bytes.
        ch.pipeline().addLast(new HttpServerCodec());
        ch.pipeline().addLast(new HttpProxyServerHandler(eventLoopGroup, backends, proxies));
    }
}

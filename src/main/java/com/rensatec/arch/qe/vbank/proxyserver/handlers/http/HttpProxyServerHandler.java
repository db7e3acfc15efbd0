/*
 * Turns an HTTP CONNECT request into a target address for ProxyServerHandler and supplies the
 * handler for the outgoing connection; any other HTTP message yields a null address.
 */
package com.rensatec.arch.qe.vbank.proxyserver.handlers.http;

import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.proxy.Proxies;
import com.rensatec.arch.qe.vbank.proxyserver.handlers.ProxyServerHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class HttpProxyServerHandler extends ProxyServerHandler<HttpObject> {

    public HttpProxyServerHandler(
        EventLoopGroup eventLoopGroup, Backends backends, Proxies proxies) {
        super(eventLoopGroup, backends, proxies);
    }

    /**
     * Only a CONNECT request carries a target. For the URI "example.com:443", the split gives host
     * "example.com" and port 443. A URI without a colon, or with a port that is not a number or
     * lies outside 0 to 65535, makes this throw.
     */
    @Override
    protected SocketAddress retrieveAddress(HttpObject msg) {
        if (msg instanceof HttpRequest) {
            HttpMethod method = ((HttpRequest) msg).method();

            if (method.equals(HttpMethod.CONNECT)) {
                String uri = ((HttpRequest) msg).uri();

                // The port follows the last colon, so a bracketed IPv6 host keeps its own.
                int colon = uri.lastIndexOf(':');
                return new InetSocketAddress(uri.substring(0, colon), Integer.parseInt(uri.substring(colon + 1)));
            }
        }

        return null;
    }


    /**
     * The handler holds the client's channel, so that once the outgoing connection is active it
     * can answer 200 and relay bytes both ways.
     */
    @Override
    protected ChannelHandler handler(ChannelHandlerContext ctx, HttpObject msg) {
        // now we know that we are dealing with TCP, so don't interpret further stuff
        // as HTTP
        return new HttpProxyClientConnectHandler(ctx.channel());
    }
}

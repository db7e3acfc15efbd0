/*
 * Runs the SOCKS5 handshake on a client channel. The greeting is answered with no authentication,
 * and a command decoder is added. A CONNECT command then hands the channel to
 * SocksProxyServerConnectHandler, which takes the same request and opens the target connection.
 * Anything else closes the channel, including a non-SOCKS5 version, another command or an
 * unexpected message.
 */
package com.rensatec.arch.qe.vbank.proxyserver.handlers.socks;

import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.proxy.Proxies;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.socksx.SocksMessage;
import io.netty.handler.codec.socksx.v5.DefaultSocks5InitialResponse;
import io.netty.handler.codec.socksx.v5.Socks5AuthMethod;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequest;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5CommandType;
import io.netty.handler.codec.socksx.v5.Socks5InitialRequest;

public class SocksProxyServerHandler extends SimpleChannelInboundHandler<SocksMessage> {

    private final EventLoopGroup eventLoopGroup;
    private final Backends backends;
    private final Proxies proxies;

    public SocksProxyServerHandler(EventLoopGroup eventLoopGroup, Backends backends, Proxies proxies) {
        this.eventLoopGroup = eventLoopGroup;
        this.backends = backends;
        this.proxies = proxies;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, SocksMessage socksRequest) throws Exception {
        switch (socksRequest.version()) {
            case SOCKS5:
                if (socksRequest instanceof Socks5InitialRequest) {
                    // The decoder goes at the front so that the client's next bytes, its command
                    // request, are decoded before they reach this handler.
                    ctx.pipeline().addFirst(new Socks5CommandRequestDecoder());
                    ctx.writeAndFlush(new DefaultSocks5InitialResponse(Socks5AuthMethod.NO_AUTH));
                } else if (socksRequest instanceof Socks5CommandRequest) {
                    Socks5CommandRequest socks5CmdRequest = (Socks5CommandRequest) socksRequest;

                    if (socks5CmdRequest.type() == Socks5CommandType.CONNECT) {
                        // The connect handler is added and this one removed before the request is
                        // fired on, so that the request and every later message reach the connect
                        // handler.
                        ctx.pipeline().addLast(new SocksProxyServerConnectHandler(eventLoopGroup, backends, proxies));
                        ctx.pipeline().remove(this);
                        ctx.fireChannelRead(socksRequest);
                    } else {
                        // BIND and UDP ASSOCIATE commands are not served.
                        ctx.close();
                    }
                } else {
                    ctx.close();
                }
                break;
            case UNKNOWN:
            default:
                ctx.close();
        }
    }
}

/*
 * Adds server-side TLS to each newly registered channel. On registration it builds an engine from
 * one shared SslContext, appends an SslHandler and then the wrapped inner handler, removes itself
 * and re-fires the registration event so the added handlers receive it. When no certificate is
 * supplied, a self-signed one is generated at construction and used instead.
 */
package com.rensatec.arch.qe.vbank.channel;

import com.rensatec.arch.qe.vbank.backends.ServerCertificate;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.vavr.control.Try;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;

@ChannelHandler.Sharable
public class SSLChannelInitializer extends ChannelInboundHandlerAdapter {

    private final SslContext sslCtx;
    private final ChannelInboundHandler innerHandler;

    public SSLChannelInitializer(final ChannelInboundHandler innerHandler,
            final ServerCertificate serverCertificate) {
        final ServerCertificate certificate = this
                .getSelfSignedCertificate(serverCertificate);
        // Try.get rethrows any failure from building the context, so a bad key or chain fails the
        // constructor rather than the first connection.
        sslCtx = Try
                .of(() -> SslContextBuilder.forServer(certificate.privateKey(),
                        certificate.certificateChain())
                        .trustManager(InsecureTrustManagerFactory.INSTANCE)
                        .build())
                .get();
        this.innerHandler = innerHandler;
    }

    @Override
    public void channelRegistered(final ChannelHandlerContext ctx)
            throws Exception {
        final Channel ch = ctx.channel();

        final SSLEngine sslEngine = this.sslCtx.newEngine(ch.alloc());
        // Client certificates are requested but not required, and the engine takes the server side
        // of the handshake.
        sslEngine.setWantClientAuth(true);
        sslEngine.setUseClientMode(false);

        // SSL is added ahead of the inner handler so the inner handler only ever sees decrypted
        // data.
        ch.pipeline().addLast("ssl", new SslHandler(sslEngine));
        ch.pipeline().addLast(this.innerHandler);

        // Removing this initializer before re-firing means the registration event reaches only the
        // newly added handlers, not this one again.
        ctx.pipeline().remove(this);
        ctx.pipeline().fireChannelRegistered();
    }

    private ServerCertificate getSelfSignedCertificate(
            final ServerCertificate serverCertificate) {
        // A supplied certificate is used as is; only a null argument triggers generation of a
        // self-signed key and single-entry chain.
        if (serverCertificate != null) {
            return serverCertificate;
        }
        final SelfSignedCertificate selfSigned = Try
                .of(SelfSignedCertificate::new).get();
        return new ServerCertificate(
                new X509Certificate[] { selfSigned.cert() }, selfSigned.key());
    }

}

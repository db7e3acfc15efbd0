/*
 * Waits for the TLS handshake on a connection accepted by the hostname-routed listener, then picks
 * the backend whose hostname equals the SNI name the client sent. At that point it takes itself
 * out of the pipeline and hands the channel to the protocol initializer registered for that
 * backend's type. A failed handshake or an unknown host closes the connection.
 */
package com.rensatec.arch.qe.vbank.backends;

import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;

import java.util.Map;

import javax.inject.Inject;
import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;

/**
 * One instance is shared by every connection, so it keeps no per-connection state.
 */
@ChannelHandler.Sharable
public class ClientConnectionHandler extends ChannelInboundHandlerAdapter {

	private final Map<String, VBankChannelInitializer> protocolChannelInitializers;
	private final Backends backends;

	@Inject
	public ClientConnectionHandler(Map<String, VBankChannelInitializer> protocolChannelInitializers, Backends backends) {
		this.protocolChannelInitializers = protocolChannelInitializers;
		this.backends = backends;
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		ctx.fireChannelActive();
	}
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if(evt instanceof SslHandshakeCompletionEvent) {
			// Removed before anything else so that it reacts only to the first handshake event and
			// is already out of the pipeline when the protocol handlers are added.
			ctx.pipeline().remove(this);
			SslHandshakeCompletionEvent handshake = (SslHandshakeCompletionEvent) evt;
			if(handshake.isSuccess()) {
				handleSslSession(ctx);
			}else {
				ctx.close();
			}
		}else {
			ctx.fireUserEventTriggered(evt);
		}
	}
	
	private void handleSslSession(ChannelHandlerContext ctx) {
		// The SslHandler is found by the name "ssl" that HostnameDefinedBackends.initChannel gives
		// it.
		SslHandler sslhandler = (SslHandler) ctx.channel().pipeline().get("ssl");
		ExtendedSSLSession session = (ExtendedSSLSession) sslhandler.engine().getSession();
		String hostname = hostname(session);
		Backend backend = backends.findByHostname(hostname);
		if(backend!=null) {
			VBankChannelInitializer initializer = protocolChannelInitializers.get(backend.type());
			initializer.initializeBackend(ctx, ctx.channel(), backend.clientChannels(), backend.namespace(), backend.name(), backend.type());
			// The channel is already registered, so handlers just added by the initializer missed
			// channelRegistered; firing it again from the head of the pipeline lets them run their
			// registration logic.
			ctx.pipeline().fireChannelRegistered();
		}else {
			ctx.close();
		}
	}

	// SNI host name requested by the client (type 0 is host_name), or null if none
	private String hostname(ExtendedSSLSession session) {
		return session.getRequestedServerNames().stream()
			.filter(name->0==name.getType())
			.map(SNIHostName.class::cast)
			.findFirst()
			.map(SNIHostName::getAsciiName)
			.orElse(null);
	}
	
}

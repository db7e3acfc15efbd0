/*
 * Builds the pipeline of a backend connection made for one frontend channel. It adds the upstream
 * proxy handler for a proxied endpoint, then TLS when the endpoint's schema asks for it, then INFO
 * logging when the config is verbose, and last the protocol's own handlers.
 */
package com.rensatec.arch.qe.vbank.proxy.client;

import com.rensatec.arch.qe.vbank.VBankConfig;
import com.simplyti.service.clients.Endpoint;
import com.simplyti.service.clients.proxy.ProxiedEndpoint;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

public class AfinedChannelInitializer extends ChannelInitializer<Channel> {

	private final ProxyChannelInitializer initializer;
	private final Endpoint endpoint;
	private final SslContext sslCtx;
	private final VBankConfig config;

	public AfinedChannelInitializer(ProxyChannelInitializer initializer, Endpoint endpoint, VBankConfig config, SslContext sslCtx) {
		this.initializer=initializer;
		this.config=config;
		this.endpoint=endpoint;
		this.sslCtx=sslCtx;
	}
	
	/**
	 * The upstream proxy's handler, if any, goes first, then TLS, so logging and protocol handlers
	 * work on plaintext. The engine is given the endpoint host and port as its peer.
	 */
	@Override
	protected void initChannel(Channel ch) throws Exception {
		// A plain endpoint gets no proxy handler and connects straight to its address.
		if(endpoint instanceof ProxiedEndpoint) {
			ch.pipeline().addLast(PooledProxyChannelPool.proxyHandler(((ProxiedEndpoint) endpoint).proxy()));
		}
		if(endpoint.schema().ssl()) {
			SSLEngine engine = sslCtx.newEngine(ch.alloc(), endpoint.address().host(), endpoint.address().port());
			ch.pipeline().addLast(new SslHandler(engine));
		}
		
		if(config.verbose()) {
			ch.pipeline().addLast(new LoggingHandler(LogLevel.INFO));
		}
		
		// The protocol's handlers are added last, after TLS and logging.
		initializer.init(ch);
	}

}

/*
 * Prepares each new pool channel when it is created: INFO logging first when the config is
 * verbose, then the protocol initializer's handlers.
 */
package com.rensatec.arch.qe.vbank.proxy.client;

import com.rensatec.arch.qe.vbank.VBankConfig;

import io.netty.channel.Channel;
import io.netty.channel.pool.AbstractChannelPoolHandler;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

public class ProxyChannelPoolHandler extends AbstractChannelPoolHandler {

	
	private final ProxyChannelInitializer initializer;
	private final VBankConfig config;

	public ProxyChannelPoolHandler(ProxyChannelInitializer initializer,VBankConfig config) {
		this.config=config;
		this.initializer=initializer;
	}


	@Override
	public void channelCreated(Channel channel) throws Exception {
		if(config.verbose()) {
			channel.pipeline().addLast(new LoggingHandler(LogLevel.INFO));
		}
		// channelCreated runs once per new channel, not on each acquire, so these handlers stay
		// for the channel's whole life.
		initializer.init(channel);
	}

	
}

/*
 * Adds a protocol's handlers to a backend channel; by default a protocol is neither an agent nor
 * channel-affined.
 */
package com.rensatec.arch.qe.vbank.proxy.client;

import io.netty.channel.Channel;

public interface ProxyChannelInitializer {

	void init(Channel ch);
	
	default boolean isAgent() {
		return false;
	}
	
	default boolean channelAffined() {
		return false;
	}
	
}

/*
 * Callback that handles a channel context with a protocol's default response.
 */
package com.rensatec.arch.qe.vbank.response.provider;

import io.netty.channel.ChannelHandlerContext;

public interface DefaultProtocolResponseProvider {

	void handle(ChannelHandlerContext ctx);
	
}

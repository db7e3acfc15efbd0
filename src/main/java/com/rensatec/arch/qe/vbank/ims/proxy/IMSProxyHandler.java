/*
 * Forwards each inbound IMS request from a client channel to the backend channel given at
 * construction. Before forwarding, it fires a span event tagged with the request id stored on the
 * client channel.
 */
package com.rensatec.arch.qe.vbank.ims.proxy;

import com.rensatec.arch.qe.vbank.channel.ServiceRequestHandler;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanRequestEvent;
import com.rensatec.arch.qe.vbank.ims.domain.IMSUserWrittenRequest;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class IMSProxyHandler extends SimpleChannelInboundHandler<IMSUserWrittenRequest> {
	
	private final Channel backendchannel;
	
	public IMSProxyHandler(Channel backendchannel) {
		this.backendchannel=backendchannel;
	}
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, IMSUserWrittenRequest msg) throws Exception {
		ctx.fireUserEventTriggered(new ServiceSpanRequestEvent(ctx.channel().attr(ServiceRequestHandler.REQUEST_ID).get(), msg));
		// SimpleChannelInboundHandler releases msg after channelRead0 returns, so the extra retain
		// keeps it alive for the backend write that takes over this reference.
		backendchannel.writeAndFlush(msg.retain());
	}

}

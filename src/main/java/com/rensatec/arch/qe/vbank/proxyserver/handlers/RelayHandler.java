package com.rensatec.arch.qe.vbank.proxyserver.handlers;

import com.rensatec.arch.qe.vbank.proxyserver.ProxyServerUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

/**
 * Copies what one side of a tunnel reads to the other side, and closes the other side when this
 * one goes inactive.
 */
public class RelayHandler extends ChannelInboundHandlerAdapter {

	private final Channel peer;

	public RelayHandler(Channel peer) {
		this.peer = peer;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		if (peer.isActive()) {
			peer.writeAndFlush(msg);
		} else {
			ReferenceCountUtil.release(msg);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		ProxyServerUtils.closeOnFlush(peer);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		ProxyServerUtils.closeOnFlush(ctx.channel());
	}

}

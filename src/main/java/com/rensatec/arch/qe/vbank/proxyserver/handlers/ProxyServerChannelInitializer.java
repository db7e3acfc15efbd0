/*
 * One-shot handler for accepted channels: on registration it copies the namespace attribute from
 * the listening parent channel, removes itself, fires the registered event again down the
 * pipeline, and then lets the subclass build the real pipeline.
 */
package com.rensatec.arch.qe.vbank.proxyserver.handlers;

import com.rensatec.arch.qe.vbank.VBankCloud;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

public abstract class ProxyServerChannelInitializer extends ChannelInboundHandlerAdapter {

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		Channel channel = ctx.channel();
		String namespace= channel.parent().attr(VBankCloud.NAMESPACE_ATT).get();
		ctx.channel().attr(VBankCloud.NAMESPACE_ATT).set(namespace);
		ctx.pipeline().remove(this);
		ctx.pipeline().fireChannelRegistered();
		// Handlers added here come after the re-fired registered event, so they do not receive it.
		initChannel(ctx.channel());
	}

	protected abstract void initChannel(Channel channel);

}

/*
 * Duplex handler that keeps a copy of every inbound and outbound buffer passing through it. It
 * adds retained slices to two composite buffers while the original messages travel on unchanged.
 * The composites are created when the handler is added and released when it is removed, and the
 * reset methods release and replace one side. Messages in both directions must be ByteBuf
 * instances, or the cast fails.
 */
package com.rensatec.arch.qe.vbank.channel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Gather raw data
 */
@Accessors(fluent = true)
public class RawRequestHandler extends ChannelDuplexHandler {

	@Getter
	private CompositeByteBuf inboundData;

	@Getter
	private CompositeByteBuf outboundData;

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
		inboundData = ctx.alloc().compositeBuffer();
		outboundData = ctx.alloc().compositeBuffer();
	}

	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		/*
		 * Cleanup memory
		 */
		inboundData.release();
		outboundData.release();
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// retainedSlice raises the reference count so the copy stays readable after downstream
		// handlers release msg. Passing true moves the writer index so the new bytes are readable
		// from the composite.
		inboundData.addComponent(true, ((ByteBuf) msg).retainedSlice());
		ctx.fireChannelRead(msg);
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		outboundData.addComponent(true, ((ByteBuf) msg).retainedSlice());
		ctx.write(msg, promise);
	}

	public void resetInbound(ChannelHandlerContext ctx) {
		// Releasing the composite also releases its retained slices; a new empty buffer is then
		// taken from the channel's allocator.
		inboundData.release();
		inboundData = ctx.alloc().compositeBuffer();
	}

	public void resetOutbound(ChannelHandlerContext ctx) {
		outboundData.release();
		outboundData = ctx.alloc().compositeBuffer();
	}
}

// Stand-in for the simplyti server-sent events stream (not served by any registry), written from this project's callers.
package com.simplyti.service.sse;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

/**
 * Writes named events on an API connection that already answered with text/event-stream.
 */
public class SSEStream {

	private final Channel channel;

	public SSEStream(Channel channel) {
		this.channel = channel;
	}

	public ChannelFuture send(String event, String data) {
		StringBuilder frame = new StringBuilder("event: ").append(event).append('\n');
		for (String line : data.split("\n", -1)) {
			frame.append("data: ").append(line).append('\n');
		}
		frame.append('\n');
		return channel.writeAndFlush(ByteBufUtil.writeUtf8(channel.alloc(), frame));
	}

}

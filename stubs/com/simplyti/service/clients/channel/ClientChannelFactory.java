// Stand-in for the simplyti service clients library (not served by any registry), written from this project's callers.
package com.simplyti.service.clients.channel;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFactory;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.kqueue.KQueueSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * Creates client socket channels of the transport that the event loop group runs.
 */
public class ClientChannelFactory implements ChannelFactory<Channel> {

	private final EventLoopGroup eventLoopGroup;

	public ClientChannelFactory(EventLoopGroup eventLoopGroup) {
		this.eventLoopGroup = eventLoopGroup;
	}

	@Override
	public Channel newChannel() {
		if (eventLoopGroup instanceof EpollEventLoopGroup) {
			return new EpollSocketChannel();
		} else if (eventLoopGroup instanceof KQueueEventLoopGroup) {
			return new KQueueSocketChannel();
		}
		return new NioSocketChannel();
	}

}

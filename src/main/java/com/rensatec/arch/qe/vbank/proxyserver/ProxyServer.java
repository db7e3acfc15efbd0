/*
 * Builds and runs the proxy's listening server: one Netty server bootstrap, fixed at construction,
 * whose accept loop is the start-stop loop and whose accepted connections run on the shared event
 * loop group. The child pipeline is the HTTP or SOCKS initializer, chosen by the configured proxy
 * type. start binds the configured port and stores the bound channel; stop closes that stored
 * channel, so it depends on an earlier successful start.
 */
package com.rensatec.arch.qe.vbank.proxyserver;

import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.proxy.Proxies;
import com.rensatec.arch.qe.vbank.proxyserver.handlers.http.HttpProxyServerChannelInitializer;
import com.rensatec.arch.qe.vbank.proxyserver.handlers.socks.SocksProxyServerChannelInitializer;
import com.simplyti.service.builder.di.StartStopLoop;
import com.simplyti.service.clients.proxy.Proxy;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.kqueue.KQueueServerSocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import javax.inject.Inject;

public class ProxyServer {
	
	private final InternalLogger log = InternalLoggerFactory.getInstance(ProxyServer.class);
	
	private final ServerBootstrap bootstrap;
	private final ProxyServerConfig config;
	private final EventLoopGroup eventLoopGroup;
	
	private Channel channel;
	
	@Inject
	public ProxyServer(@StartStopLoop EventLoop startStopLoop, EventLoopGroup eventLoopGroup, ProxyServerConfig config,Backends backends,Proxies proxies) {
		// Any proxy type other than HTTP gets the SOCKS initializer. Pooled allocators are set on
		// both the listening socket and the accepted connections; the SO_BACKLOG of 100000 is only
		// a request, and the operating system may cap the accept queue lower.
		this.bootstrap = new ServerBootstrap()
			.group(startStopLoop,eventLoopGroup)
			.channel(channel(eventLoopGroup))
			.childHandler(config.type()==Proxy.ProxyType.HTTP? new HttpProxyServerChannelInitializer(eventLoopGroup,backends,proxies):new SocksProxyServerChannelInitializer(eventLoopGroup,backends,proxies))
			.option(ChannelOption.SO_BACKLOG, 100000)
			.option(ChannelOption.SO_REUSEADDR, true)
			.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
			.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
			.childOption(ChannelOption.SO_KEEPALIVE,true)
			.childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, WriteBufferWaterMark.DEFAULT);
		this.config=config;
		this.eventLoopGroup=eventLoopGroup;
	}
	
	/**
	 * The server channel class must match the group's transport: a KQueue group gets
	 * KQueueServerSocketChannel, an Epoll group gets EpollServerSocketChannel, and any other group
	 * falls back to NIO.
	 */
	private Class<? extends ServerChannel> channel(EventLoopGroup eventLoopGroup) {
		if(eventLoopGroup instanceof KQueueEventLoopGroup) {
			return KQueueServerSocketChannel.class;
		}else if (eventLoopGroup instanceof EpollEventLoopGroup) {
			return EpollServerSocketChannel.class;
		}else {
			return NioServerSocketChannel.class;
		}
	}
	
	public Future<Channel> start() {
		// The promise belongs to the group's next loop, so listeners added to the result of start
		// run there rather than on the start-stop loop.
		Promise<Channel>promise=eventLoopGroup.next().newPromise();
		ChannelFuture channelfuture=bootstrap.bind(config.port());
		channelfuture.addListener(f->{
			if(f.isSuccess()) {
				log.info("Listening proxy server on {}",config.port());
				// The channel is stored before the promise completes, so stop can find it once
				// callers have been notified.
				this.channel=channelfuture.channel();
				promise.setSuccess(channel);
			}else {
				promise.setFailure(f.cause());
			}
		});	
		return promise;
	}
	
	public Future<Void> stop() {
		return channel.close();		
	}

}

package com.rensatec.arch.qe.vbank.proxy.client;

import com.rensatec.arch.qe.vbank.VBankConfig;
import com.google.common.collect.Maps;
import com.simplyti.service.clients.Endpoint;
import com.simplyti.service.clients.channel.ClientChannelFactory;
import com.simplyti.service.clients.proxy.ProxiedEndpoint;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.ssl.SslContext;


import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Per-protocol registry of backend channel factories, built once from the injected initializers
 * keyed by protocol name.
 */
public class ProxyClients {

	private final Map<String, ProxyClientChannelFactory> channelFactories;
	private final Map<String, Boolean> agents;
	private final Map<String, ProxyChannelInitializer> init;
	private final Map<String, Bootstrap> channelAffinedInit;
	/**
	 * Keyed by the frontend channel's long id text, so each frontend keeps at most one affined
	 * backend connection.
	 */
	private final Map<String,ChannelFuture> channelAffinity = Maps.newConcurrentMap();
	private final Map<Endpoint, SslContext> sslContexts = Maps.newConcurrentMap();
	private final VBankConfig config;
	
	@Inject
	public ProxyClients(EventLoopGroup eventLoopGroup,Map<String,ClientFactory> clientFactory, Map<String,ProxyChannelInitializer> initializers,VBankConfig config) {
		this.init=initializers;
		this.config=config;
		// Protocols with a registered ClientFactory use it. All others fall back to a pooled
		// factory with a 10000 ms connect timeout.
		this.channelFactories=initializers.entrySet().stream()
			.map(entry-> Maps.immutableEntry(entry.getKey(),client(clientFactory,entry.getKey(),entry.getValue(),eventLoopGroup,config)))
			.collect(Collectors.toMap(Entry::getKey, Entry::getValue));
		// Only agent protocols are stored, so presence of the key is the whole test.
		this.agents=initializers.entrySet().stream()
			.filter(entry->entry.getValue().isAgent())
			.map(entry-> Maps.immutableEntry(entry.getKey(),entry.getValue().isAgent()))
			.collect(Collectors.toMap(Entry::getKey, Entry::getValue));
		this.channelAffinedInit=initializers.entrySet().stream()
				.filter(entry->entry.getValue().channelAffined())
				.map(entry-> Maps.immutableEntry(entry.getKey(),bootstrap(eventLoopGroup)))
				.collect(Collectors.toMap(Entry::getKey, Entry::getValue));
	}
	
	/**
	 * An affined channel reads nothing till ProxyResponseProvider has put its handler in place
	 * and written the first request, so a greeting sent on connect is not lost.
	 */
	private Bootstrap bootstrap(EventLoopGroup eventLoopGroup) {
		return new Bootstrap()
		 .group(eventLoopGroup)
		 .channelFactory(new ClientChannelFactory(eventLoopGroup))
		 .option(ChannelOption.AUTO_READ, false)
		 .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
		 .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
	}
	
	private ProxyClientChannelFactory client(Map<String,ClientFactory> clientFactory, String protocolName, ProxyChannelInitializer value, EventLoopGroup eventLoopGroup,VBankConfig config) {
		if(clientFactory.containsKey(protocolName)) {
			return clientFactory.get(protocolName).create(eventLoopGroup,value,config);
		} else {
			Bootstrap bootstrap = new Bootstrap()
				 .group(eventLoopGroup)
				 .channelFactory(new ClientChannelFactory(eventLoopGroup))
				 .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
				 .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
			return new PooledClientChannelFactory(bootstrap,eventLoopGroup,new ProxyChannelPoolHandler(value,config));
		}
	}

	public ProxyClientChannelFactory get(String protocol) {
		return channelFactories.get(protocol);
	}

	public boolean isChannelAffined(String protocol) {
		return channelAffinedInit.containsKey(protocol);
	}

	public boolean isAgent(String protocol) {
		return agents.containsKey(protocol);
	}

	public ProxyChannelInitializer initializer(String protocol) {
		return init.get(protocol);
	}

	/**
	 * compute makes the lookup and the connect atomic per frontend id, so concurrent calls reuse
	 * one pending connection. When the protocol has no initializer, this returns null and nothing
	 * is stored.
	 */
	public ChannelFuture getAffined(String protocol,Channel channel,Endpoint endpoint) {
		return channelAffinity.compute(channel.id().asLongText(), (k,v)->{
			if(v!=null) {
				return v;
			}
			ProxyChannelInitializer initializer = init.get(protocol);
			if(initializer==null) {
				return null;
			}
			
			// Cloning lets each connection carry its own handler without changing the shared
			// bootstrap. One client TLS context is kept per endpoint, with its client key if it has one.
			Bootstrap bootstrap=channelAffinedInit.get(protocol).clone()
				.handler(new AfinedChannelInitializer(initializer, endpoint, config, sslContexts.computeIfAbsent(endpoint, AbstractClientChannelPoolMap::sslContext)))
				.remoteAddress(endpoint.address().host(),endpoint.address().port());
			// Through a proxy, the proxy resolves the target's host.
			ChannelFuture future=(endpoint instanceof ProxiedEndpoint ? PooledProxyChannelPool.unresolved(bootstrap) : bootstrap).connect();
			return handleFutureAffinedChannel(protocol, channel, future);
		});
	}
	
	/**
	 * On success the backend lives as long as the frontend: closing the frontend drops the entry
	 * and closes the backend, and closing the backend drops its entry, so the next call
	 * reconnects. On failure the entry is dropped at once, so the next call reconnects.
	 */
	private ChannelFuture handleFutureAffinedChannel(String protocol, Channel frontChannel, ChannelFuture future) {
		return future.addListener(f->{
			if(f.isSuccess()) {
				frontChannel.closeFuture().addListener(f2->{
					channelAffinity.remove(frontChannel.id().asLongText());
					future.channel().close();
				});
				future.channel().closeFuture().addListener(f2->channelAffinity.remove(frontChannel.id().asLongText(), future));
			} else {
				channelAffinity.remove(frontChannel.id().asLongText());
			}
		});
	}
	
}

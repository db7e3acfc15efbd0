/*
 * Serves backends that share listening ports and are told apart by the TLS SNI hostname. Creating
 * a backend binds its port once, or reuses the bind already made for that port, and records the
 * backend with the shared server channel. Every accepted connection gets an SslHandler plus the
 * shared ClientConnectionHandler, which routes it by hostname after the handshake. A port stays
 * bound while any backend in any namespace still uses it, and the last remove on that port closes
 * the server channel.
 */
package com.rensatec.arch.qe.vbank.backends;

import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.google.common.collect.Maps;
import com.simplyti.service.builder.di.StartStopLoop;
import com.simplyti.service.exception.NotFoundException;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFactory;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import lombok.SneakyThrows;

public class HostnameDefinedBackends extends DefinedBackends implements Backends{

	private final InternalLogger log = InternalLoggerFactory.getInstance(this.getClass());
	
	private final ServerBootstrap bootstrap;
	private final Set<BackendScopedResource> backendScopedResources;
	private final SslContext sslCtx;
	private final ClientConnectionHandler clientConnectionHandler;
	/**
	 * Holds one bind future per port, stored before the bind finishes so that a second create on
	 * the same port waits on that bind instead of binding again.
	 */
	private Map<Integer,ChannelFuture> channelFutureMap;
	
	@Inject
	@SneakyThrows
	public HostnameDefinedBackends(@StartStopLoop EventLoop startStopLoop, EventLoopGroup eventLoopGroup, 
			ChannelFactory<ServerChannel> channelFactory, 
			ServerCertificate serverCertificate, ClientConnectionHandler clientConnectionHandler, 
			Set<BackendScopedResource> backendScopedResources){
		this.channelFutureMap = Maps.newConcurrentMap();
		this.clientConnectionHandler = clientConnectionHandler;
		this.backendScopedResources = backendScopedResources;
		
		// One server SslContext built from the configured certificate, from which initChannel
		// takes a new engine for each accepted connection.
		this.sslCtx = SslContextBuilder.forServer(serverCertificate.privateKey(), serverCertificate.certificateChain())
				.build();
				
		this.bootstrap = new ServerBootstrap()
				.group(startStopLoop, eventLoopGroup)
				.channelFactory(channelFactory)
				.option(ChannelOption.SO_BACKLOG, 100_000)
				.option(ChannelOption.SO_REUSEADDR, true)
				.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
				.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
				.childOption(ChannelOption.SO_KEEPALIVE, true)
				.childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, WriteBufferWaterMark.DEFAULT)
				.childHandler(this);
	}
	
	/**
	 * Completes a new promise from the given executor with the port's server channel, whether the
	 * bind is new, still pending or already done.
	 */
	private Future<Channel> createChannel(EventExecutor startStopLoop,int port) {
		ChannelFuture channelFuture = channelFutureMap.get(port);
		if(channelFuture!=null) {
			Promise<Channel> promise = startStopLoop.newPromise();
			toPromise(channelFuture, promise);
			return promise;
		}
		
		Promise<Channel> promise = startStopLoop.newPromise();
		ChannelFuture bindFuture = bootstrap.bind(port);
		channelFutureMap.put(port, bindFuture);
		bindFuture.addListener(f->{
			if(f.isSuccess()) {
				log.info("Listening host defined backends on {}",port);
				promise.setSuccess(bindFuture.channel());
			}else {
				// The two-argument remove drops the entry only if it still maps to this failed
				// bind, so a later create on the same port retries the bind.
				channelFutureMap.remove(port, bindFuture);
				promise.setFailure(f.cause());
			}
		});
		return promise;
	}

	private void toPromise(ChannelFuture channelFuture, Promise<Channel> promise) {
		channelFuture
			.addListener(f->{
				if(f.isSuccess()) {
					promise.setSuccess(channelFuture.channel());
				}else {
					promise.setFailure(f.cause());
				}
			});
	}
	
	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		// Named "ssl" because ClientConnectionHandler looks the handler up by that name after the
		// handshake.
		ch.pipeline()
			.addLast("ssl", new SslHandler(sslCtx.newEngine(ch.alloc())));
		ch.pipeline()
			.addLast(clientConnectionHandler);		
	}

	
	@Override
	public void namespaceCreated(String name) {
		values.put(name, Maps.newConcurrentMap());		
	}

	@Override
	public Future<Void> namespaceRemoved(String name,EventExecutor executor) {
		// The namespace map is detached first, then each backend is dropped from it and every
		// scoped resource is told. The returned future is already succeeded, and no server channel
		// is closed here.
		Map<String, Backend> backends = values.remove(name);
		backends.forEach( (k,backend) -> {
			backends.remove(backend.name());
			backendScopedResources.forEach(bs->bs.backendRemoved(name, backend.name()));
		});
		return executor.newSucceededFuture(null);
	}
		
	@Override
	public Future<Backend> create(String namespace,Backend backend, EventExecutor executor) {
		// An unknown namespace fails at once, before any port is bound.
		if(!values.containsKey(namespace)) {
			return executor.newFailedFuture(new NotFoundException());
		}
		Future<Channel> futureStart = createChannel(executor, backend.port());
		Promise<Backend> promise = executor.newPromise();
		futureStart.addListener(f->{
			if(f.isSuccess()) {
				// The map is read again inside the listener because the bind may finish later, so
				// the namespace must still exist at that point.
				Map<String, Backend> backends = values.get(namespace);
				Channel channel = futureStart.getNow();
				// Client connections of this backend are grouped on the server channel's event
				// loop; backends on one port share that channel, but each gets its own group.
				ChannelGroup clientChannels = new DefaultChannelGroup(channel.eventLoop());
				Backend createdBackend = Backend.builder()
						.name(backend.name())
						.type(backend.type())
						.port(backend.port())
						.ssl(backend.ssl())
						.channel(channel)
						.clientChannels(clientChannels)
						.backendSessionLocators(backend.backendSessionLocators())
						.injectedBackendSessionLocators(backend.injectedBackendSessionLocators())
						.namespace(namespace)
						.hostname(backend.hostname())
						.options(backend.options())
						.build();
				// A second create with the same name in the namespace replaces the earlier entry.
				backends.put(backend.name(), createdBackend);
				
				backendScopedResources.forEach(bs->bs.backendCreated(namespace, backend.name()));
				
				promise.setSuccess(createdBackend);
			}else {
				promise.setFailure(f.cause());
			}
		});
		return promise;
	}
	
	@Override
	public Future<Void> remove(String namespace, String name, EventExecutor executor) {
		Map<String, Backend> backends = values.get(namespace);
		Backend backend = backends==null ? null : backends.get(name);
		if(backend==null) {
			return executor.newFailedFuture(new NotFoundException());
		}
		
		// Scoped resources are told before the backend leaves the map, and neither step waits on
		// I/O.
		backendScopedResources.forEach(bs->bs.backendRemoved(namespace, backend.name()));
		backends.remove(backend.name());
		
		// Checks every namespace, not just this one. With backends a and b on 8443 in different
		// namespaces, removing a leaves the port open, and removing b afterwards closes it.
		boolean remainingBackendsInPort = values.values().stream()
				.flatMap(b->b.values().stream())
				.anyMatch(b->b.port().equals(backend.port()));

		if(!remainingBackendsInPort) {
			ChannelFuture channelFuture = channelFutureMap.remove(backend.port());
			Promise<Void> promise = executor.newPromise();
			// The promise succeeds when the close completes, whatever its outcome.
			channelFuture.channel().close().addListener(f->{
				log.info("Stop listening host defined backends on {}",backend.port());
				promise.setSuccess(null);
			});
			return promise;
		}else {
			 return executor.newSucceededFuture(null);
		}
	}

	@Override
	public Backend findByHostname(String hostname) {
		// Exact, case-sensitive match across all namespaces. Backends without a hostname never
		// match, and when several match, the first one the map iteration yields wins.
		return values.values().stream()
				.flatMap(value->value.values().stream())
				.filter(value->value.hostname()!=null && value.hostname().equals(hostname))
				.findFirst()
				.orElse(null);
	}
	
}

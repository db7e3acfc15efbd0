/*
 * Gives each backend its own listening port, either the one it asks for or the next free one from
 * a PortRange, with a per-backend child handler chosen by protocol type and optionally wrapped for
 * TLS. Create and remove are routed onto a single event loop picked at construction, and each
 * server channel carries namespace, backend name, protocol and client channel group as attributes.
 * Removing a backend closes its server channel, then drops it from the namespace map, tells scoped
 * resources and closes its client connections, in that order. Removing a namespace does this for
 * every backend in it and joins the results.
 */
package com.rensatec.arch.qe.vbank.backends;

import com.rensatec.arch.qe.vbank.PortRange;
import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.channel.SSLChannelInitializer;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.google.common.collect.Maps;
import com.simplyti.service.builder.di.StartStopLoop;
import com.simplyti.service.exception.NotFoundException;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFactory;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;
import io.netty.util.concurrent.PromiseCombiner;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class PortDefinedBackends extends DefinedBackends implements Backends{

	private final InternalLogger log = InternalLoggerFactory.getInstance(this.getClass());
	private final Set<BackendScopedResource> backendScopedResources;
	private final Map<String, VBankChannelInitializer> protocolChannelInitializers;
	private final PortRange portRange;
	private final ServerCertificate serverCertificate;
	private final ServerBootstrap bootstrap;
	/**
	 * Create and remove run on this one loop, so port choice and map updates from concurrent
	 * requests happen one after another.
	 */
	private final EventLoop backendAllocationLoop;
	
	@Inject
	public PortDefinedBackends(Set<BackendScopedResource> backendScopedResources, 
			PortRange portRange, 
			Map<String, VBankChannelInitializer> protocolChannelInitializers, 
			@StartStopLoop EventLoop startStopLoop,
			EventLoopGroup eventLoopGroup,
			ChannelFactory<ServerChannel> channelFactory,
			ServerCertificate serverCertificate) {
		
		this.backendScopedResources = backendScopedResources;
		this.portRange = portRange;
		this.serverCertificate = serverCertificate;
		this.protocolChannelInitializers = protocolChannelInitializers;
		
		this.backendAllocationLoop = eventLoopGroup.next();
						
		// No child handler is set here: each create clones the bootstrap and sets its own, so this
		// class's initChannel is not installed by this bootstrap.
		this.bootstrap = new ServerBootstrap()
				.group(startStopLoop, eventLoopGroup)
				.channelFactory(channelFactory)
				.option(ChannelOption.SO_BACKLOG, 100_000)
				.option(ChannelOption.SO_REUSEADDR, true)
				.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
				.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
				.childOption(ChannelOption.SO_KEEPALIVE, true)
				.childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, WriteBufferWaterMark.DEFAULT);
	}

	@Override
	protected void initChannel(SocketChannel socketChannel) throws Exception {
		//Do nothing
	}

	@Override
	public Future<Backend> create(String namespace,Backend backend, EventExecutor executor) {
		Map<String, Backend> backends = values.get(namespace);
		if(backends==null) {
			return executor.newFailedFuture(new NotFoundException());
		}
		VBankChannelInitializer channelInitializer = protocolChannelInitializers.get(backend.type());
		if(channelInitializer==null) {
			// An unknown protocol type throws on the calling thread instead of returning a failed
			// future.
			throw new IllegalArgumentException("Unsupported protocol type "+backend.type());
		}
		
		// When ssl is set, the protocol initializer is wrapped in SSLChannelInitializer together
		// with the server certificate.
		ChannelHandler handler = backend.ssl() 
				? new SSLChannelInitializer(channelInitializer, serverCertificate) 
				: channelInitializer;
		
		Promise<Backend> promise = executor.newPromise();
		// On the allocation loop already, the work runs inline; otherwise it is queued there and
		// the caller gets the promise that the queued work completes.
		if(backendAllocationLoop.inEventLoop()) {
			return create(namespace,backends, backend, handler, promise);
		}else {
			backendAllocationLoop.submit(()->create(namespace,backends, backend, handler, promise));
			return promise;
		}
	}

	
	private Future<Backend> create(String namespace,Map<String, Backend> backends, Backend backend,
			ChannelHandler channelInitializer, Promise<Backend> promise) {
		// A null port means allocating from the range, with -1 marking the first attempt; an
		// explicit port is bound once, and a bind failure fails the create.
		if(backend.port()==null) {
			return allocBackend(namespace,backends, backend, channelInitializer, portRange.next(), -1,promise);
		}else {
			ChannelFuture channelFuture = bootstrap.clone().childHandler(channelInitializer).bind(backend.port());
			channelFuture.addListener(f->{
				if(f.isSuccess()) {
					handleChannel(namespace,channelFuture.channel(),backends, backend, backend.port(), promise);
				}else {
					promise.setFailure(channelFuture.cause());
				}
			});
			return promise;
		}
	}
	
	private void handleChannel(String namespace,Channel channel, Map<String, Backend> backends, Backend backend, Integer port, Promise<Backend> promise) {
		// These attributes let code holding the server channel read which namespace, backend and
		// protocol it serves, and reach its group of client connections.
		channel.attr(VBankCloud.NAMESPACE_ATT).set(namespace);
		channel.attr(VBankCloud.BACKEND_ATT).set(backend.name());
		channel.attr(VBankCloud.PROTOCOL_ATT).set(backend.type());
		
		ChannelGroup clientChannels = new DefaultChannelGroup(channel.eventLoop());
		channel.attr(VBankCloud.CLIENT_CHANNELS).set(clientChannels);
		
		Backend createdBackend = Backend.builder()
				.name(backend.name())
				.type(backend.type())
				.port(port)
				.ssl(backend.ssl())
				.channel(channel)
				.clientChannels(clientChannels)
				.backendSessionLocators(backend.backendSessionLocators())
				.injectedBackendSessionLocators(backend.injectedBackendSessionLocators())
				.namespace(namespace)
				.options(backend.options())
				.build();
		
		backends.put(backend.name(), createdBackend);

		backendScopedResources.forEach(bs->bs.backendCreated(namespace, backend.name()));
		
		promise.setSuccess(createdBackend);
		log.info("Listening {} on {}",backend.name(),port);
	}

	// Walks the port range from initPort until a free port binds; fails once it wraps back to initPort
	private Future<Backend> allocBackend(String namespace,Map<String, Backend> backends, Backend backend, ChannelHandler channelInitializer, int initPort, int port,Promise<Backend> promise) {
		// initPort is the first value taken from the range, and seeing it again from
		// portRange.next() ends the walk. Example: next() yields 9000, 9001, then 9000. Port 9000
		// is held by a backend and 9001 fails to bind. The third value equals initPort, so the
		// promise fails with IllegalStateException.
		if(port==initPort){
			return promise.setFailure(new IllegalStateException());
		}
		int tryPort;
		if(port<0) {
			tryPort = initPort;
		}else {
			tryPort = port;
		}
		// Ports held by registered backends are skipped without a bind attempt, recursing
		// synchronously, while a failed bind retries from the bind listener.
		if(isAllocable(tryPort)) {
			ChannelFuture channelFuture = bootstrap.clone().childHandler(channelInitializer).bind(tryPort);
			channelFuture.addListener(f->{
				if(f.isSuccess()) {
					handleChannel(namespace,channelFuture.channel(),backends, backend, tryPort, promise);
				}else {
					allocBackend(namespace,backends, backend, channelInitializer, initPort, portRange.next(), promise);
				}
			});
			return promise;
		}else {
			return allocBackend(namespace,backends, backend, channelInitializer, initPort, portRange.next(), promise);
		}
		
	}
	
	private boolean isAllocable(int port) {
		// True only if no backend in any namespace holds the port.
		return values.values().stream()
			.flatMap(backends->backends.values().stream())
			.noneMatch(backend->backend.port().equals(port));
	}
	
	@Override
	public Future<Void> remove(String namespace,String name, EventExecutor executor) {
		Map<String, Backend> backends = values.get(namespace);
		Backend backend = backends==null ? null : backends.get(name);
		if(backend==null) {
			return executor.newFailedFuture(new NotFoundException());
		}
		return remove(namespace,backends, backend, executor);
	}
	
	private Future<Void> remove(String namespace,Map<String, Backend> backends, Backend backend, EventExecutor executor) {
		Promise<Void> promise = executor.newPromise();
		if(backendAllocationLoop.inEventLoop()) {
			return remove(namespace, backends, backend, promise);
		}else {
			backendAllocationLoop.submit(()->remove(namespace, backends, backend, promise));
			return promise;
		}
	}

	/**
	 * Only a successful close of the server channel unregisters the backend; if the close fails,
	 * the backend stays in the map and the promise fails.
	 */
	private Future<Void> remove(String namespace,Map<String, Backend> backends, Backend backend, Promise<Void> promise) {
		backend.channel().close()
			.addListener(f->{
				if(f.isSuccess()) {
					backends.remove(backend.name());
					backendScopedResources.forEach(bs->bs.backendRemoved(namespace, backend.name()));
					// The promise succeeds once the client group's close completes, whatever its
					// outcome.
					backend.clientChannels().close().addListener(f1->{
						log.info("Removed backend {}",backend.name());
						promise.setSuccess(null);
					});
				}else {
					promise.setFailure(f.cause());
				}
			});				
		return promise;
	}
	
	@Override
	public void namespaceCreated(String name) {
		values.put(name, Maps.newConcurrentMap());		
	}

	@Override
	public Future<Void> namespaceRemoved(String name,EventExecutor executor) {
		// The namespace map is detached first, so isAllocable already counts its ports as free
		// while the removals are still running.
		Map<String, Backend> backends = values.remove(name);
		PromiseCombiner combiner = new PromiseCombiner(executor);
		backends.forEach((k,v)->{
			combiner.add(remove(name, backends, v, executor)); 
		});
		Promise<Void> promise = executor.newPromise();
		// The joined promise succeeds after every removal succeeds, fails if any removal fails,
		// and succeeds at once when the namespace had no backends.
		combiner.finish(promise);
		return promise;
	}

	@Override
	public Backend findByHostname(String hostname) {
		// Backends here are not tied to a hostname, so this lookup always throws.
		throw new UnsupportedOperationException("Port defined backends cannot figure out backend by hostname");
	}
	
}

/*
 * Hands out client channels to backend endpoints from a pool that is created the first time each
 * endpoint is used. The pool type comes from the subclass through newPool, which receives the
 * endpoint's proxy or null. Each acquired channel is wrapped in a dynamic proxy whose release()
 * returns it to its own pool. An optional timeout fails the caller's future. For TLS endpoints the
 * pool handler is wrapped so that a TLS handler goes in ahead of the protocol handlers.
 */
package com.rensatec.arch.qe.vbank.proxy.client;

import com.google.common.collect.Maps;
import com.simplyti.service.clients.Endpoint;
import com.simplyti.service.clients.proxy.ProxiedEndpoint;
import com.simplyti.service.clients.proxy.Proxy;
import com.simplyti.service.clients.ssl.SSLEndpoint;
import com.simplyti.util.concurrent.DefaultFuture;
import com.simplyti.util.concurrent.Future;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.pool.ChannelPool;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Promise;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

/**
 * Keeps one channel pool per endpoint, the way netty's AbstractChannelPoolMap does. A channel
 * handed out goes back to its pool on release.
 */
public abstract class AbstractClientChannelPoolMap implements ProxyClientChannelFactory {

	/**
	 * computeIfAbsent builds at most one pool per distinct endpoint (by equals), even with
	 * concurrent callers.
	 */
	private final Map<Endpoint, ChannelPool> pools = Maps.newConcurrentMap();
	private final Bootstrap bootstrap;
	private final EventLoopGroup eventLoopGroup;
	private final ChannelPoolHandler handler;

	public AbstractClientChannelPoolMap(Bootstrap bootstrap, EventLoopGroup eventLoopGroup, ChannelPoolHandler handler) {
		this.bootstrap = bootstrap;
		this.eventLoopGroup = eventLoopGroup;
		this.handler = handler;
	}

	protected abstract ChannelPool newPool(Bootstrap bootstrap, ChannelPoolHandler handler, Proxy proxy);

	@Override
	public Future<ProxyClientChannel> channel(Endpoint endpoint, long timeoutMillis) {
		ChannelPool pool = pools.computeIfAbsent(endpoint, this::pool);
		EventExecutor executor = eventLoopGroup.next();
		Promise<ProxyClientChannel> promise = executor.newPromise();
		// trySuccess returns false when the timeout has already failed the promise; the channel
		// acquired late is then released at once, so it goes back to the pool rather than being
		// held by no one.
		pool.acquire().addListener(f -> {
			if (!f.isSuccess()) {
				promise.tryFailure(f.cause());
			} else if (!promise.trySuccess(wrap(pool, (Channel) f.getNow(), executor))) {
				pool.release((Channel) f.getNow());
			}
		});
		// A timeout of zero or less means waiting with no limit. On timeout the acquisition itself
		// carries on, and the listener above releases its channel.
		if (timeoutMillis > 0) {
			executor.schedule(() -> promise.tryFailure(new TimeoutException("No channel to " + endpoint + " in " + timeoutMillis + " ms")),
					timeoutMillis, TimeUnit.MILLISECONDS);
		}
		return new DefaultFuture<>(promise, executor);
	}

	private ChannelPool pool(Endpoint endpoint) {
		Proxy proxy = endpoint instanceof ProxiedEndpoint ? ((ProxiedEndpoint) endpoint).proxy() : null;
		// The shared bootstrap is cloned, so each pool gets its own remote address and the
		// template stays unchanged.
		Bootstrap target = bootstrap.clone().remoteAddress(endpoint.address().host(), endpoint.address().port());
		// Non-TLS endpoints use the given handler unchanged.
		return newPool(target, endpoint.schema().ssl() ? new SslChannelPoolHandler(endpoint, handler) : handler, proxy);
	}

	private static ProxyClientChannel wrap(ChannelPool pool, Channel channel, EventExecutor executor) {
		return (ProxyClientChannel) java.lang.reflect.Proxy.newProxyInstance(ProxyClientChannel.class.getClassLoader(),
				new Class<?>[] { ProxyClientChannel.class }, (proxy, method, args) -> {
					// Only the no-argument release is intercepted; every other call, including
					// other release overloads, goes straight to the real channel.
					if ("release".equals(method.getName()) && method.getParameterCount() == 0) {
						return new DefaultFuture<>(pool.release(channel), executor);
					}
					try {
						return method.invoke(channel, args);
					} catch (InvocationTargetException e) {
						// Unwraps reflection's wrapper so callers see the channel's own exception.
						throw e.getCause();
					}
				});
	}

	/**
	 * A client TLS context; for a {@link SSLEndpoint} it presents the endpoint's key and certificates.
	 */
	@SneakyThrows
	static SslContext sslContext(Endpoint endpoint) {
		SslContextBuilder builder = SslContextBuilder.forClient().sslProvider(SslProvider.JDK);
		if (endpoint instanceof SSLEndpoint) {
			SSLEndpoint ssl = (SSLEndpoint) endpoint;
			// Mutual TLS: the endpoint's private key and certificate chain are presented to the
			// server.
			builder.keyManager(ssl.key(), ssl.certificates());
		}
		return builder.build();
	}

	/**
	 * Puts TLS in front of the protocol handlers; for a {@link SSLEndpoint} with its client key.
	 */
	private static class SslChannelPoolHandler extends WrappingChannelPoolHandler {

		private final Endpoint endpoint;
		private final SslContext sslContext;

		SslChannelPoolHandler(Endpoint endpoint, ChannelPoolHandler handler) {
			super(handler);
			this.endpoint = endpoint;
			// Built once per pool handler and reused for every channel of the endpoint.
			this.sslContext = sslContext(endpoint);
		}

		@Override
		public void channelCreated(Channel channel) throws Exception {
			// Added before the wrapped handler's channelCreated, so TLS sits in front of the
			// protocol handlers that handler appends; the host and port are passed to the TLS
			// engine as the peer.
			channel.pipeline().addLast(sslContext.newHandler(channel.alloc(), endpoint.address().host(), endpoint.address().port()));
			handler.channelCreated(channel);
		}

	}

	/**
	 * Adds handlers to new channels before the wrapped pool handler's own.
	 */
	protected abstract static class WrappingChannelPoolHandler implements ChannelPoolHandler {

		protected final ChannelPoolHandler handler;

		protected WrappingChannelPoolHandler(ChannelPoolHandler handler) {
			this.handler = handler;
		}

		/**
		 * Acquire and release are passed through unchanged; subclasses only add to channelCreated.
		 */
		@Override
		public void channelAcquired(Channel channel) throws Exception {
			handler.channelAcquired(channel);
		}

		@Override
		public void channelReleased(Channel channel) throws Exception {
			handler.channelReleased(channel);
		}

	}

}

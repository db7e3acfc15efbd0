package com.rensatec.arch.qe.vbank.proxy.client;

import com.simplyti.service.clients.proxy.Proxy;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.channel.pool.SimpleChannelPool;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.proxy.ProxyHandler;
import io.netty.handler.proxy.Socks5ProxyHandler;
import io.netty.resolver.NoopAddressResolverGroup;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * A pool whose channels reach their target through an HTTP (CONNECT) or SOCKS5 proxy: the proxy
 * handler goes first in each new channel, and the proxy resolves the target's host.
 */
public class PooledProxyChannelPool extends SimpleChannelPool {

	public PooledProxyChannelPool(Bootstrap bootstrap, ChannelPoolHandler handler, Proxy proxy) {
		super(unresolved(bootstrap), new ProxiedChannelPoolHandler(handler, proxy));
	}

	static Bootstrap unresolved(Bootstrap bootstrap) {
		InetSocketAddress target = (InetSocketAddress) bootstrap.config().remoteAddress();
		return bootstrap.clone().resolver(NoopAddressResolverGroup.INSTANCE)
				.remoteAddress(InetSocketAddress.createUnresolved(target.getHostString(), target.getPort()));
	}

	private static class ProxiedChannelPoolHandler extends AbstractClientChannelPoolMap.WrappingChannelPoolHandler {

		private final Proxy proxy;

		ProxiedChannelPoolHandler(ChannelPoolHandler handler, Proxy proxy) {
			super(handler);
			this.proxy = proxy;
		}

		@Override
		public void channelCreated(Channel channel) throws Exception {
			channel.pipeline().addFirst(proxyHandler(proxy));
			handler.channelCreated(channel);
		}

	}

	/**
	 * The handler that opens the tunnel through the proxy, with its credentials if it has them.
	 */
	static ProxyHandler proxyHandler(Proxy proxy) {
		SocketAddress address = new InetSocketAddress(proxy.address().host(), proxy.address().port());
		if (proxy.type() == Proxy.ProxyType.SOCKS5) {
			return proxy.username() == null ? new Socks5ProxyHandler(address) : new Socks5ProxyHandler(address, proxy.username(), proxy.password());
		}
		return proxy.username() == null ? new HttpProxyHandler(address) : new HttpProxyHandler(address, proxy.username(), proxy.password());
	}

}

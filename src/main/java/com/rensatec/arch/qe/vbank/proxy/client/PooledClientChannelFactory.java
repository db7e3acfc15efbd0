/*
 * Supplies channel pools for the superclass, built on the given bootstrap and pool handler, with
 * the pool type chosen by whether a proxy is given.
 */
package com.rensatec.arch.qe.vbank.proxy.client;

import com.simplyti.service.clients.proxy.Proxy;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.pool.ChannelPool;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.channel.pool.SimpleChannelPool;

public class PooledClientChannelFactory extends AbstractClientChannelPoolMap {

	public PooledClientChannelFactory(Bootstrap bootstrap,EventLoopGroup eventLoopGroup,ChannelPoolHandler handler) {
		super(bootstrap,eventLoopGroup,handler);
	}

	@Override
	protected ChannelPool newPool(Bootstrap bootstrap, ChannelPoolHandler handler, Proxy proxy) {
		// A non-null proxy gets a pool that connects through it; with no proxy, a plain
		// SimpleChannelPool connects directly.
		if(proxy!=null) {
			return new PooledProxyChannelPool(bootstrap, handler, proxy);
		} else {
			return new SimpleChannelPool(bootstrap, handler);
		}
	}
	
	
	

}

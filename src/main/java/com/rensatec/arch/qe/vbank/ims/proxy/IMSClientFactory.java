/*
 * Builds the pooled client channel factory used for IMS backends. With a client id prefix
 * configured, channels come from IMSClientChannelFactory, so each one carries a client id.
 * Otherwise they come from the generic ClientChannelFactory. Both bootstraps share the event loop
 * group, a ten-second connect timeout and the pooled buffer allocator. The chosen bootstrap is
 * wrapped in a PooledClientChannelFactory whose pool handler applies the given channel initializer
 * and config.
 */
package com.rensatec.arch.qe.vbank.ims.proxy;

import com.rensatec.arch.qe.vbank.VBankConfig;
import com.rensatec.arch.qe.vbank.ims.IMSConfig;
import com.rensatec.arch.qe.vbank.proxy.client.ClientFactory;
import com.rensatec.arch.qe.vbank.proxy.client.PooledClientChannelFactory;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelPoolHandler;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyClientChannelFactory;
import com.simplyti.service.clients.channel.ClientChannelFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@Inject) )
public class IMSClientFactory implements ClientFactory{
	
	private final IMSConfig imsConfig;
	
	@Override
	public ProxyClientChannelFactory create(EventLoopGroup eventLoopGroup,ProxyChannelInitializer channelInitializer,VBankConfig config) {
		
		Bootstrap bootstrap;
		// Only a null prefix disables client ids. An empty prefix still enables them and yields
		// ids made of eight counter characters.
		if(imsConfig.clientIdPrefix()!=null) {
			bootstrap=new Bootstrap()
					.group(eventLoopGroup)
					.channelFactory(new IMSClientChannelFactory(imsConfig,eventLoopGroup))
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10_000)
					.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
		}else {
			bootstrap=new Bootstrap()
					.group(eventLoopGroup)
					.channelFactory(new ClientChannelFactory(eventLoopGroup))
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10_000)
					.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
		}
		
		// A new IMSClientChannelFactory is created on each call, so every returned factory has its
		// own id counter and pool.
		return new PooledClientChannelFactory(bootstrap, eventLoopGroup, new ProxyChannelPoolHandler(channelInitializer, config));
	}
	
}

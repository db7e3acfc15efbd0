package com.rensatec.arch.qe.vbank.httpinvoker.proxy;

import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

/**
 * Client pipeline towards a real HTTP invoker backend: the serialized invocation results come
 * back as whole HTTP responses.
 */
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class HttpInvokerProxyChannelInitializer implements ProxyChannelInitializer {

	private final HttpInvokerServiceResponseDecoder httpInvokerServiceResponseDecoder;

	@Override
	public void init(Channel channel) {
		channel.pipeline().addLast(new HttpClientCodec());
		channel.pipeline().addLast(new HttpObjectAggregator(1000000000));
		channel.pipeline().addLast(httpInvokerServiceResponseDecoder);
	}

}

/*
 * Builds the proxy client pipeline: the HTTP codec, decompression and aggregation into full
 * responses, then the injected handlers. Inbound responses travel head to tail through the
 * service-response decoder and then the two inject-session handlers, while outbound requests pass
 * the vbank-header remover before the codec encodes them.
 */
package com.rensatec.arch.qe.vbank.http.proxy;

import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class HttpProxyChannelInitializer implements ProxyChannelInitializer {

	private final HttpServiceResponseDecoder httpServiceResponseDecoder;
	private final HttpProxyURLOverrideHandler httpProxySetHostHandler;
	private final HttpProxyRemoveVbankHeadersHandler httpProxyRemoveVbankHeadersHandler;
	private final HttpProxyAnyHttpServiceResponseInjectSessionHandler httpProxyInjectSessionDataHandler;
	private final HttpProxyHttpServiceResponseInjectSessionHandler httpProxyHttpServiceResponseInjectSessionHandler;
	 
	@Override
	public void init(Channel channel) {

		// The arguments are the maximum initial-line length, header size and chunk size, each 128
		// KiB.
		channel.pipeline().addLast(new HttpClientCodec(128 * 1024, 128 * 1024, 128 * 1024));
		// Placed before the aggregator so the aggregated content is already decompressed.
		channel.pipeline().addLast(new HttpContentDecompressor());
		// Collects a response into one FullHttpResponse; content beyond 50,000,000 bytes is
		// rejected.
		channel.pipeline().addLast(new HttpObjectAggregator(50_000_000));
		// The same injected instances are added to every channel initialized here, so Netty
		// requires each to be sharable.
		channel.pipeline().addLast(this.httpProxySetHostHandler);
		channel.pipeline().addLast(this.httpProxyRemoveVbankHeadersHandler);
		channel.pipeline().addLast(this.httpServiceResponseDecoder);
		channel.pipeline().addLast(this.httpProxyInjectSessionDataHandler);
		channel.pipeline().addLast(this.httpProxyHttpServiceResponseInjectSessionHandler);
	}

}

/*
 * Builds the Netty pipeline for an inbound HTTP channel. It decodes and encodes HTTP, aggregates
 * each message into one full object and applies the host adapter. It adds a CORS handler when the
 * backend's default settings have CORS, then appends the service request decoder and response
 * encoder. The decoder, encoder and host adapter are single injected instances added to every
 * channel, so Netty accepts them only if they are marked sharable.
 */
package com.rensatec.arch.qe.vbank.http;

import com.rensatec.arch.qe.vbank.VBankConfig;
import com.rensatec.arch.qe.vbank.channel.DecodeSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.InjectSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.ServiceRequestHandler;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.http.coder.HttpResponseHostAdapter;
import com.rensatec.arch.qe.vbank.http.coder.HttpServiceRequestDecoder;
import com.rensatec.arch.qe.vbank.http.coder.HttpServiceResponseEncoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.cors.CorsHandler;

import javax.inject.Inject;

public class HttpChannelInitializer extends VBankChannelInitializer{

	private final HttpServiceRequestDecoder httpServiceRequestDecoder;
	private final HttpServiceResponseEncoder httpServiceResponseEncoder;
	private final DefaultHttpProtocolConfig defaultHttpConfig;
	private final HttpResponseHostAdapter httpResponseHostAdapter;

	@Inject
	public HttpChannelInitializer(
			VBankConfig config,
			DefaultHttpProtocolConfig defaultHttpConfig,
			ServiceRequestHandler serviceRequestHandler,
			DecodeSessionDataHandler decodeSessionDataHandler,
			InjectSessionDataHandler injectSessionDataHandler,
			HttpServiceRequestDecoder httpServiceRequestDecoder,
			HttpServiceResponseEncoder httpServiceResponseEncoder,
			HttpResponseHostAdapter httpResponseHostAdapter
			) {
		super(config,serviceRequestHandler,decodeSessionDataHandler,injectSessionDataHandler);
		this.defaultHttpConfig=defaultHttpConfig;
		this.httpServiceRequestDecoder=httpServiceRequestDecoder;
		this.httpServiceResponseEncoder=httpServiceResponseEncoder;
		this.httpResponseHostAdapter=httpResponseHostAdapter;
	}

	@Override
	protected void initChannel(String namespace,String backend, SocketChannel ch, ChannelHandlerContext ctx) {
		ch.pipeline().addLast(new HttpServerCodec());
		// Aggregates a request's parts into one full message of at most 1000000000 bytes of
		// content. A larger body is not passed on whole.
		ch.pipeline().addLast(new HttpObjectAggregator(1000000000));
		
		ch.pipeline().addLast(this.httpResponseHostAdapter);
		
		// Settings are looked up by backend name alone, so a backend gets the same CORS setup in
		// every namespace.
		HttpProtocolConfig httpConfig=this.defaultHttpConfig.get(backend);
		if (httpConfig!=null && httpConfig.isCorsEnabled()) {
			// Placed ahead of the request decoder, so CORS preflight requests and origin checks
			// are handled before a request reaches service decoding.
			ch.pipeline().addLast(new CorsHandler(httpConfig.cors()));
		}
		ch.pipeline().addLast(this.httpServiceRequestDecoder);
		ch.pipeline().addLast(this.httpServiceResponseEncoder);
	}

}

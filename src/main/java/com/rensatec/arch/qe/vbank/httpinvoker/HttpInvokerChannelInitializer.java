/*
 * Sets up each channel's Netty pipeline for the httpinvoker protocol. Inbound bytes pass through
 * the HTTP codec and aggregator, and the request decoder then turns them into a service request.
 * Outbound service responses are turned into HTTP responses by the response encoder. The shared
 * session and service handlers go to VBankChannelInitializer through the constructor. The two
 * coder instances are injected once and added to every channel's pipeline.
 */
package com.rensatec.arch.qe.vbank.httpinvoker;

import com.rensatec.arch.qe.vbank.VBankConfig;
import com.rensatec.arch.qe.vbank.channel.DecodeSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.InjectSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.ServiceRequestHandler;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.httpinvoker.coder.HttpInvokerServiceRequestDecoder;
import com.rensatec.arch.qe.vbank.httpinvoker.coder.HttpInvokerServiceResponseEncoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import javax.inject.Inject;

public class HttpInvokerChannelInitializer extends VBankChannelInitializer {

    private final HttpInvokerServiceRequestDecoder httpInvokerServiceRequestDecoder;
    private final HttpInvokerServiceResponseEncoder httpInvokerServiceResponseEncoder;

    @Override
    protected void initChannel(String namespace, String backend, SocketChannel ch, ChannelHandlerContext ctx) {

        // Handlers are added in this order so that inbound data is parsed as HTTP, aggregated,
        // then decoded, while outbound responses pass back through the encoder and then the codec.
        ch.pipeline().addLast(new HttpServerCodec());
        // Sets the aggregator's maximum body size to 1000000000 bytes. The decoder casts each
        // message to FullHttpRequest, so the aggregator must sit in front of it.
        ch.pipeline().addLast(new HttpObjectAggregator(1000000000));
        // Request decoder and response encoder instances are shared across channels, which their
        // @Sharable marking permits.
        ch.pipeline().addLast(httpInvokerServiceRequestDecoder);
        ch.pipeline().addLast(httpInvokerServiceResponseEncoder);

    }

    /**
     * Inject service attributes
     */
    @Inject
    public HttpInvokerChannelInitializer(VBankConfig config,
                                         ServiceRequestHandler serviceRequestHandler,
                                         DecodeSessionDataHandler decodeSessionDataHandler,
                                         InjectSessionDataHandler injectSessionDataHandler,
                                         HttpInvokerServiceRequestDecoder httpInvokerServiceRequestDecoder,
                                         HttpInvokerServiceResponseEncoder httpInvokerServiceResponseEncoder) {
        // The base initializer receives the handlers common to every protocol.
        super(config, serviceRequestHandler, decodeSessionDataHandler, injectSessionDataHandler);
        this.httpInvokerServiceRequestDecoder = httpInvokerServiceRequestDecoder;
        this.httpInvokerServiceResponseEncoder = httpInvokerServiceResponseEncoder;
    }
}

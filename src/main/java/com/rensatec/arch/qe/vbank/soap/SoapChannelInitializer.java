/*
 * Sets up the Netty pipeline for each SOAP connection. Incoming bytes are decoded into HTTP
 * objects and joined into one full request. The full request then passes the host adapter and the
 * SOAP request decoder. The SOAP response encoder sits last, so anything it writes travels back
 * through the earlier handlers.
 */
package com.rensatec.arch.qe.vbank.soap;

import com.rensatec.arch.qe.vbank.VBankConfig;
import com.rensatec.arch.qe.vbank.channel.DecodeSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.InjectSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.ServiceRequestHandler;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.http.coder.HttpResponseHostAdapter;
import com.rensatec.arch.qe.vbank.soap.coder.SoapServiceRequestDecoder;
import com.rensatec.arch.qe.vbank.soap.coder.SoapServiceResponseEncoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import javax.inject.Inject;

/**
 * Soap channel initializer.
 */
public class SoapChannelInitializer extends VBankChannelInitializer {

    /**
     * These three handlers are injected once and added to every channel this initializer builds.
     */
    private final SoapServiceRequestDecoder soapServiceRequestDecoder;
    private final SoapServiceResponseEncoder soapServiceResponseEncoder;
    private final HttpResponseHostAdapter httpResponseHostAdapter;

    @Inject
    public SoapChannelInitializer(VBankConfig config,
                                  ServiceRequestHandler serviceRequestHandler,
                                  DecodeSessionDataHandler decodeSessionDataHandler,
                                  InjectSessionDataHandler injectSessionDataHandler,
                                  SoapServiceRequestDecoder soapServiceRequestDecoder,
                                  SoapServiceResponseEncoder soapServiceResponseEncoder,
                                  HttpResponseHostAdapter httpResponseHostAdapter) {
        // The shared session and service request handlers are passed to the superclass.
        super(config, serviceRequestHandler, decodeSessionDataHandler, injectSessionDataHandler);
        this.soapServiceRequestDecoder = soapServiceRequestDecoder;
        this.soapServiceResponseEncoder = soapServiceResponseEncoder;
        this.httpResponseHostAdapter = httpResponseHostAdapter;
    }

    /**
     * The namespace, backend and ctx arguments are not used by this pipeline.
     */
    @Override
    protected void initChannel(String namespace, String backend, SocketChannel ch, ChannelHandlerContext ctx) {
        // HttpServerCodec comes first so that every later handler sees HTTP objects instead of raw
        // bytes.
        ch.pipeline().addLast(new HttpServerCodec());
        // Joins the request head and body chunks into one full message of at most 1,000,000,000
        // bytes, so the SOAP decoder can parse the whole envelope at once.
        ch.pipeline().addLast(new HttpObjectAggregator(1000000000));
        ch.pipeline().addLast(httpResponseHostAdapter);
        ch.pipeline().addLast(soapServiceRequestDecoder);
        // Outbound writes pass the handlers in reverse order, so this encoder's output reaches
        // HttpServerCodec last.
        ch.pipeline().addLast(soapServiceResponseEncoder);
    }
}

/*
 * Builds the server-side pipeline for CICS connections by appending, in order: a frame decoder,
 * the socket request decoder, the raw response encoder, the service response encoder and the
 * request handler. Inbound bytes flow through the frame decoder, decoder and request handler.
 * Writes travel back toward the head, so a service response from the handler end passes the
 * service response encoder first, which turns it into a CICS response. The raw response encoder
 * then turns that into bytes. The injected handlers are created once and reused on every channel.
 */
package com.rensatec.arch.qe.vbank.cics;

import com.rensatec.arch.qe.vbank.VBankConfig;
import com.rensatec.arch.qe.vbank.channel.DecodeSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.InjectSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.ServiceRequestHandler;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.cics.coder.CICSRequestHandler;
import com.rensatec.arch.qe.vbank.cics.coder.CICSResponseEncoder;
import com.rensatec.arch.qe.vbank.cics.coder.CICSServiceResponseEncoder;
import com.rensatec.arch.qe.vbank.cics.coder.CICSSocketRequestDecoder;
import com.rensatec.arch.qe.vbank.cics.coder.InitCICSLengthFieldBasedFrameDecoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

import javax.inject.Inject;

public class CICSChannelInitializer extends VBankChannelInitializer {

    private final CICSSocketRequestDecoder cicsDecoder;
    private final CICSRequestHandler cicsRequestHandler;
    private final CICSServiceResponseEncoder cicsServiceResponseEncoder;
    private final CICSResponseEncoder cicsResponseEncoder;

    @Inject
    public CICSChannelInitializer(final VBankConfig config,
            final ServiceRequestHandler serviceRequestHandler,
            final DecodeSessionDataHandler decodeSessionDataHandler, final InjectSessionDataHandler injectSessionDataHandler,
            final CICSSocketRequestDecoder cicsDecoder, final CICSRequestHandler cicsRequestHandler,
            final CICSServiceResponseEncoder cicsServiceResponseEncoder, final CICSResponseEncoder cicsResponseEncoder) {

        super(config, serviceRequestHandler, decodeSessionDataHandler, injectSessionDataHandler);
        this.cicsDecoder = cicsDecoder;
        this.cicsRequestHandler = cicsRequestHandler;
        this.cicsServiceResponseEncoder = cicsServiceResponseEncoder;
        this.cicsResponseEncoder = cicsResponseEncoder;
    }

    /**
     * The namespace, backend and context arguments are not read, so every backend gets the same
     * pipeline.
     */
    @Override
    protected void initChannel(String namespace, String backend, SocketChannel ch, ChannelHandlerContext ctx) {
        ChannelPipeline pipeline = ch.pipeline();
        // A fresh frame decoder is built for each channel, while the four injected handlers are
        // the same instances on every channel.
        pipeline.addLast(new InitCICSLengthFieldBasedFrameDecoder(InitCICSLengthFieldBasedFrameDecoder.Type.SERVER));
        pipeline.addLast(cicsDecoder);
        pipeline.addLast(cicsResponseEncoder);
        pipeline.addLast(cicsServiceResponseEncoder);
        pipeline.addLast(cicsRequestHandler);
    }

}

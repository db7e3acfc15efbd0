/*
 * Sets up the server side of TCP channels. Guice supplies the handlers that the base initializer
 * takes, plus the TCP request decoder and response encoder. initChannel appends those two to each
 * new channel's pipeline. Both are Sharable, so one injected instance of each serves every
 * channel.
 */
package com.rensatec.arch.qe.vbank.tcp;

import com.rensatec.arch.qe.vbank.VBankConfig;
import com.rensatec.arch.qe.vbank.channel.DecodeSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.InjectSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.ServiceRequestHandler;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.tcp.coder.TcpServiceRequestDecoder;
import com.rensatec.arch.qe.vbank.tcp.coder.TcpServiceResponseEncoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;

import javax.inject.Inject;

public class TcpChannelInitializer extends VBankChannelInitializer {

    private final TcpServiceRequestDecoder tcpServiceRequestDecoder;
    private final TcpServiceResponseEncoder tcpServiceResponseEncoder;

    @Inject
    public TcpChannelInitializer(VBankConfig config, ServiceRequestHandler serviceRequestHandler, DecodeSessionDataHandler decodeSessionDataHandler, InjectSessionDataHandler injectSessionDataHandler, TcpServiceRequestDecoder tcpServiceRequestDecoder, TcpServiceResponseEncoder tcpServiceResponseEncoder) {
        super(config, serviceRequestHandler, decodeSessionDataHandler, injectSessionDataHandler);
        this.tcpServiceRequestDecoder = tcpServiceRequestDecoder;
        this.tcpServiceResponseEncoder = tcpServiceResponseEncoder;
    }

    @Override
    protected void initChannel(String namespace, String backend, SocketChannel ch, ChannelHandlerContext ctx) {
        // The encoder goes in before the decoder. Responses written by handlers after the decoder
        // then pass back through the encoder on the way out, while incoming bytes reach the
        // decoder.
        ch.pipeline().addLast(tcpServiceResponseEncoder);
        ch.pipeline().addLast(tcpServiceRequestDecoder);
    }
}

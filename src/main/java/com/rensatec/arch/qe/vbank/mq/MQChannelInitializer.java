/*
 * Sets up the pipeline for MQ connections: frames are cut by a length header, decoded into MQ
 * messages and handled by MQHandler using the injected contracts, with outgoing messages passing
 * through the message encoder.
 */
package com.rensatec.arch.qe.vbank.mq;

import com.rensatec.arch.qe.vbank.VBankConfig;
import com.rensatec.arch.qe.vbank.channel.DecodeSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.InjectSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.ServiceRequestHandler;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.contract.Contracts;
import com.rensatec.arch.qe.vbank.mq.coder.MQHandler;
import com.rensatec.arch.qe.vbank.mq.coder.MQMessageDecoder;
import com.rensatec.arch.qe.vbank.mq.coder.MQMessageEncoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import javax.inject.Inject;

public class MQChannelInitializer extends VBankChannelInitializer {

    private final Contracts contracts;

    @Inject
    public MQChannelInitializer(final VBankConfig config,
            final ServiceRequestHandler serviceRequestHandler,
            final DecodeSessionDataHandler decodeSessionDataHandler,
            final InjectSessionDataHandler injectSessionDataHandler,
            final Contracts contracts) {
        super(config, serviceRequestHandler, decodeSessionDataHandler, injectSessionDataHandler);
        this.contracts = contracts;
    }

    @Override
    protected void initChannel(final String namespace, final String backend, final SocketChannel ch, final ChannelHandlerContext ctx) {
        // The 4-byte length at offset 4 counts the whole frame including the 8-byte header, hence
        // the -8 adjustment: a value of 100 yields a 100-byte frame, with the header kept since
        // nothing is stripped; frames over 10,000,000 bytes are rejected.
        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(10000000, 4, 4, -8, 0));
        // Named so that this decoder can be found in the pipeline by name.
        ch.pipeline().addLast("mq-message-decoder", new MQMessageDecoder());
        ch.pipeline().addLast(new MQMessageEncoder());
        ch.pipeline().addLast(new MQHandler(this.contracts));
    }
}

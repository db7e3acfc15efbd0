/*
 * Sets up each proxy channel's pipeline: the outbound MQ encoder, then inbound framing,
 * MQResponseDecoder and MQServiceResponseDecoder in that order.
 */
package com.rensatec.arch.qe.vbank.mq.proxy;

import com.rensatec.arch.qe.vbank.contract.Contracts;
import com.rensatec.arch.qe.vbank.mq.coder.MQMessageEncoder;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;

import io.netty.channel.Channel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__({ @Inject}))
public class MQProxyChannelInitializer implements ProxyChannelInitializer {

    private final MQMessageEncoder mqRequestEncoder;
    private final Contracts contracts; 

    @Override
    public void init(final Channel channel) {
        channel.pipeline().addLast(this.mqRequestEncoder);
        // The 4-byte length at offset 4 counts the whole segment. The -8 cancels the 8 bytes Netty
        // adds for offset plus field size, so a length of 100 gives a 100-byte frame with nothing
        // stripped, up to 10,000,000 bytes.
        channel.pipeline().addLast(new LengthFieldBasedFrameDecoder(10000000, 4, 4, -8, 0));

        channel.pipeline().addLast(new MQResponseDecoder());
        channel.pipeline().addLast(new MQServiceResponseDecoder(this.contracts));
    }

}

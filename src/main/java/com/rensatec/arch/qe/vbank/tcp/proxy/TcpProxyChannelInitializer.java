/*
 * Prepares proxy client channels to a TCP backend by appending the shared response decoder to each
 * one, and answers true when asked whether channels are affined.
 */
package com.rensatec.arch.qe.vbank.tcp.proxy;

import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;

import io.netty.channel.Channel;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class TcpProxyChannelInitializer implements ProxyChannelInitializer {

    private final TcpServiceResponseDecoder tcpServiceResponseDecoder;

    @Override
    public void init(Channel channel) {
        channel.pipeline().addLast(tcpServiceResponseDecoder);
    }

    @Override
    public boolean channelAffined() {
        return true;
    }
}

package com.rensatec.arch.qe.vbank.soap.proxy;

import com.rensatec.arch.qe.vbank.http.proxy.HttpProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;

import io.netty.channel.Channel;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

/**
 * SOAP travels over HTTP, so a soap backend reaches its real service through the http client
 * pipeline.
 */
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class SoapProxyChannelInitializer implements ProxyChannelInitializer {

    private final HttpProxyChannelInitializer http;

    @Override
    public void init(final Channel channel) {
        this.http.init(channel);
    }

}

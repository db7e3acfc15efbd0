/*
 * Registers the SOAP protocol with Guice. Under the key "soap", it adds a channel initializer, an
 * operation stub decoder and a proxy channel initializer to three map bindings. It also binds the
 * SOAP coders as singletons.
 */
package com.rensatec.arch.qe.vbank.soap;

import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.soap.coder.SoapServiceRequestDecoder;
import com.rensatec.arch.qe.vbank.soap.coder.SoapServiceResponseEncoder;
import com.rensatec.arch.qe.vbank.soap.proxy.SoapProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.soap.stub.SoapOperationStubDecoder;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;

import javax.inject.Singleton;

/**
 * The SOAP module.
 */
public class SoapModule extends AbstractModule {

    /**
     * This is the key for all three map bindings below, and a second binding under the same key in
     * one map makes Guice reject it.
     */
    public static final String PROTOCOL_NAME = "soap";

    @Override
    protected void configure() {
        MapBinder.newMapBinder(binder(), String.class, VBankChannelInitializer.class)
                .addBinding(PROTOCOL_NAME).to(SoapChannelInitializer.class).in(Singleton.class);
        // TypeLiteral is needed because a plain Class cannot express the wildcard type
        // OperationDecoder<?>.
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {
                }, new TypeLiteral<OperationDecoder<?>>() {
                }
        ).addBinding(PROTOCOL_NAME).to(SoapOperationStubDecoder.class).in(Singleton.class);
        MapBinder.newMapBinder(binder(), String.class, ProxyChannelInitializer.class)
                .addBinding(PROTOCOL_NAME).to(SoapProxyChannelInitializer.class).in(Singleton.class);

        // As singletons, one encoder, one decoder and one message coder are shared by everything
        // that injects them.
        bind(SoapServiceResponseEncoder.class).in(Singleton.class);
        bind(SoapServiceRequestDecoder.class).in(Singleton.class);
        bind(SoapMessageCoder.class).in(Singleton.class);
    }
}

/*
 * Guice module that registers the CICS protocol under the key "cics" in three map bindings:
 * channel initializers, operation decoders and proxy channel initializers, each as a singleton. It
 * also installs the contracts module. It binds a CICS config built from the keep-alive flag given
 * at construction.
 */
package com.rensatec.arch.qe.vbank.cics;

import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.cics.proxy.CICSProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.cics.stub.CICSOperationStubDecoder;
import com.rensatec.arch.qe.vbank.contract.ContractsModule;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;

import javax.inject.Singleton;

public class CICSModule extends AbstractModule {

    public static final String PROTOCOL_NAME = "cics";

    private boolean connectionKeepAlive;

    /**
     * Defaults to closing the connection when a stop event reaches the response encoder.
     */
    public CICSModule() {
        this(false);
    }

    public CICSModule(boolean connectionKeepAlive) {
        this.connectionKeepAlive = connectionKeepAlive;
    }

    @Override
    protected void configure() {
        install(new ContractsModule());
        // Map binders with the same key and value types merge across modules, so other protocol
        // modules can add their own entries beside this one.
        MapBinder.newMapBinder(binder(), String.class, VBankChannelInitializer.class)
                .addBinding(PROTOCOL_NAME).to(CICSChannelInitializer.class).in(Singleton.class);
        MapBinder.newMapBinder(binder(),
                new TypeLiteral<String>() {
                },
                new TypeLiteral<OperationDecoder<?>>() {
                })
                .addBinding(PROTOCOL_NAME).to(CICSOperationStubDecoder.class).in(Singleton.class);
        MapBinder.newMapBinder(binder(), String.class, ProxyChannelInitializer.class)
                .addBinding(PROTOCOL_NAME).to(CICSProxyChannelInitializer.class).in(Singleton.class);
        bind(CICSConfig.class).toInstance(new CICSConfig(connectionKeepAlive));
    }

}

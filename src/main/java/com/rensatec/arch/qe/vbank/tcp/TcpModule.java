/*
 * Registers TCP under the key "tcp" in three Guice map bindings keyed by protocol name: the server
 * channel initializer, the stub operation decoder and the proxy channel initializer, each as a
 * singleton. Other protocols can join the same maps under their own keys.
 */
package com.rensatec.arch.qe.vbank.tcp;

import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.tcp.proxy.TcpProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.tcp.stub.TcpOperationStubDecoder;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;

import javax.inject.Singleton;

public class TcpModule extends AbstractModule {

    public static final String PROTOCOL_NAME = "tcp";

    @Override
    protected void configure() {
        MapBinder.newMapBinder(binder(), String.class, VBankChannelInitializer.class)
                .addBinding(PROTOCOL_NAME).to(TcpChannelInitializer.class)
                .in(Singleton.class);
        // TypeLiteral is needed because a class literal cannot express the wildcard type
        // OperationDecoder<?>.
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {
        }, new TypeLiteral<OperationDecoder<?>>() {
        }).addBinding(PROTOCOL_NAME).to(TcpOperationStubDecoder.class).in(Singleton.class);
        MapBinder.newMapBinder(binder(), String.class, ProxyChannelInitializer.class)
                .addBinding(PROTOCOL_NAME).to(TcpProxyChannelInitializer.class)
                .in(Singleton.class);
    }
}

/*
 * Registers the agent protocol with Guice under the key "agent" in three string-keyed map
 * bindings: the server channel initializer, the operation decoder and the proxy channel
 * initializer. The request decoder and response encoder become singletons, which their @Sharable
 * marking permits across channels.
 */
package com.rensatec.arch.qe.vbank.agent;

import com.rensatec.arch.qe.vbank.agent.coder.AgentServiceRequestDecoder;
import com.rensatec.arch.qe.vbank.agent.coder.AgentServiceResponseEncoder;
import com.rensatec.arch.qe.vbank.agent.proxy.AgentProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.agent.stub.AgentOperationStubDecoder;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;

import javax.inject.Singleton;

public class AgentModule extends AbstractModule {

    public static final String PROTOCOL_NAME = "agent";

    @Override
    protected void configure() {
        MapBinder.newMapBinder(binder(), String.class, VBankChannelInitializer.class)
            .addBinding(PROTOCOL_NAME)
            .to(AgentChannelInitializer.class)
            .in(Singleton.class);
        // Type literals are needed because OperationDecoder<?> is generic and cannot be named with
        // a class literal. Guice merges entries from every newMapBinder call with the same key and
        // value types into one map.
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {
        }, new TypeLiteral<OperationDecoder<?>>() {
        })
            .addBinding(PROTOCOL_NAME)
            .to(AgentOperationStubDecoder.class)
            .in(Singleton.class);
        MapBinder.newMapBinder(binder(), String.class, ProxyChannelInitializer.class)
            .addBinding(PROTOCOL_NAME)
            .to(AgentProxyChannelInitializer.class)
            .in(Singleton.class);
        bind(AgentServiceResponseEncoder.class)
            .in(Singleton.class);
        bind(AgentServiceRequestDecoder.class)
            .in(Singleton.class);
    }
}

/*
 * Registers the httpinvoker protocol with Guice. It adds a channel initializer, operation decoder
 * and proxy channel initializer to protocol-keyed map bindings, so a lookup by the protocol name
 * finds these classes. One classpath singleton is bound to the interface and also added to the
 * namespace and backend resource sets. That way the instance that receives lifecycle callbacks is
 * the same one the coders use to load classes.
 */
package com.rensatec.arch.qe.vbank.httpinvoker;

import com.rensatec.arch.qe.vbank.backends.BackendScopedResource;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.httpinvoker.classpaths.DefaultHttpInvokerClasspath;
import com.rensatec.arch.qe.vbank.httpinvoker.classpaths.HttpInvokerClasspath;
import com.rensatec.arch.qe.vbank.httpinvoker.coder.HttpInvokerServiceRequestDecoder;
import com.rensatec.arch.qe.vbank.httpinvoker.coder.HttpInvokerServiceResponseEncoder;
import com.rensatec.arch.qe.vbank.httpinvoker.proxy.HttpInvokerProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.httpinvoker.stub.HttpInvokerOperationStubDecoder;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import javax.inject.Singleton;

public class HttpInvokerModule extends AbstractModule {

    /**
     * Used as the key in all three map bindings below, so every lookup for this protocol must use
     * this exact string.
     */
    public static final String PROTOCOL_NAME = "httpinvoker";

    @Override
    protected void configure() {

        MapBinder.newMapBinder(binder(), String.class, VBankChannelInitializer.class).
                addBinding(PROTOCOL_NAME).to(HttpInvokerChannelInitializer.class).in(Singleton.class);
        // TypeLiterals are needed here because a plain Class cannot express the wildcard type
        // OperationDecoder<?>.
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {
        }, new TypeLiteral<OperationDecoder<?>>() {
        }).addBinding(PROTOCOL_NAME).to(HttpInvokerOperationStubDecoder.class).in(Singleton.class);
        MapBinder.newMapBinder(binder(), String.class, ProxyChannelInitializer.class).
                addBinding(PROTOCOL_NAME).to(HttpInvokerProxyChannelInitializer.class).in(Singleton.class);

        // Binding to the interface in singleton scope gives one DefaultHttpInvokerClasspath shared
        // by both set bindings below and by the coders.
        bind(HttpInvokerClasspath.class).to(DefaultHttpInvokerClasspath.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), NamespacedResource.class).addBinding()
                .to(HttpInvokerClasspath.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), BackendScopedResource.class).addBinding()
                .to(HttpInvokerClasspath.class).in(Singleton.class);

        // The coders are singletons because each is added to every channel pipeline.
        bind(HttpInvokerServiceResponseEncoder.class).in(Singleton.class);
        bind(HttpInvokerServiceRequestDecoder.class).in(Singleton.class);

        // The request decoder uses this single ObjectMapper to turn invocation arguments into
        // JSON.
        bind(ObjectMapper.class).toInstance(new ObjectMapper());
    }
}

/*
 * Wires the stub response provider into Guice: stub lookup, YAML mapping, file-backed stub and
 * data providers, the stub and data APIs, and an in-memory data store. Most bindings are
 * singletons, and several interfaces share one implementation instance, so state held by that
 * implementation is seen through each of them.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.FileResourceProvider;
import com.rensatec.arch.qe.vbank.backends.BackendScopedResource;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.response.provider.ResponseProvider;
import com.rensatec.arch.qe.vbank.stub.api.StubApi;
import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.rensatec.arch.qe.vbank.stub.data.DataProvider;
import com.rensatec.arch.qe.vbank.stub.data.InMemoryDataProvider;
import com.rensatec.arch.qe.vbank.stub.data.api.DataApi;
import com.rensatec.arch.qe.vbank.stub.match.ProtocolMatchKeyAdapter;
import com.rensatec.arch.qe.vbank.stub.yml.YamlMapper;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.simplyti.service.api.builder.ApiProvider;

import javax.inject.Singleton;

public class StubResponseProviderModule extends AbstractModule {

    public static final String SOURCE = "stub";
    
    @Override
    public void configure() {
        // Adds the stub provider to the set of response providers, so it is one of possibly
        // several sources of responses.
        Multibinder.newSetBinder(binder(),ResponseProvider.class).addBinding().to(StubResponseProvider.class).in(Singleton.class);
        
        bind(YamlMapper.class).in(Singleton.class);
        bind(DefaultStubs.class).in(Singleton.class);
        // Stubs and FileResourceStubListener both link to the DefaultStubs singleton, so lookups
        // and file change notifications reach the same instance.
        bind(Stubs.class).to(DefaultStubs.class).in(Singleton.class);
        bind(FileResourceStubListener.class).to(DefaultStubs.class).in(Singleton.class);
        // Eager: its constructor registers the jsoniter stub decoders, which the stub API needs
        // even without a workspace.
        bind(FileResourceStubProvider.class).asEagerSingleton();
        bind(BindingDecoder.class).in(Singleton.class);
        
        // The same Stubs instance is also registered as a namespaced resource and as a
        // backend-scoped resource.
        Multibinder.newSetBinder(binder(),NamespacedResource.class).addBinding().to(Stubs.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(),BackendScopedResource.class).addBinding().to(Stubs.class).in(Singleton.class);
        
        Multibinder.newSetBinder(binder(),ApiProvider.class).addBinding().to(StubApi.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(),FileResourceProvider.class).addBinding().to(FileResourceStubProvider.class).in(Singleton.class);
        
        // Declares the adapter map with no entries, so it can be injected even when no module adds
        // an adapter.
        MapBinder.newMapBinder(binder(), new TypeLiteral<Class<? extends OperationRequest>>() {}, new TypeLiteral<ProtocolMatchKeyAdapter>() {});
        
        bind(DataProvider.class).to(InMemoryDataProvider.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(),ApiProvider.class).addBinding().to(DataApi.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(),FileResourceProvider.class).addBinding().to(FileResourceDataProvider.class).in(Singleton.class);
    }


}

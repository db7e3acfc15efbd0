/*
 * Guice module that plugs the HTTP protocol into the application. It wraps the given per-backend
 * settings map as the default HTTP config and binds HttpConfig to a singleton DefaultHttpConfig.
 * That same instance is registered for namespace and backend lifecycle events. HTTP
 * implementations are added to shared map bindings under the key "http": channel initializer,
 * operation decoder, proxy channel initializer, schema resolver, response provider and proxied
 * request adapter. The match key adapter is keyed by the HttpOperationRequest class instead.
 */
package com.rensatec.arch.qe.vbank.http;

import com.rensatec.arch.qe.vbank.backends.BackendScopedResource;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.http.coder.HttpServiceRequestDecoder;
import com.rensatec.arch.qe.vbank.http.coder.HttpServiceResponseEncoder;
import com.rensatec.arch.qe.vbank.http.proxy.HttpProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.http.proxy.template.wrappers.TemplateWrapperFactory;
import com.rensatec.arch.qe.vbank.http.request.HttpOperationRequest;
import com.rensatec.arch.qe.vbank.http.request.adapter.HttpProxiedRequestAdapter;
import com.rensatec.arch.qe.vbank.http.request.metadata.HttpRequestMetadataParser;
import com.rensatec.arch.qe.vbank.http.response.provider.DefaultHttpResponseProvider;
import com.rensatec.arch.qe.vbank.http.stub.HttpOperationStubDecoder;
import com.rensatec.arch.qe.vbank.http.stub.adapter.HttpMatchKeyAdapter;
import com.rensatec.arch.qe.vbank.http.xml.XMLParserProvider;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.proxy.ProtocolSchemalResolver;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.proxy.request.ProxiedRequestAdapter;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.response.provider.DefaultProtocolResponseProvider;
import com.rensatec.arch.qe.vbank.stub.match.ProtocolMatchKeyAdapter;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.util.Map;

import javax.inject.Singleton;

public class HttpModule extends AbstractModule {
	
	/**
	 * Key of every protocol-named map entry below. Another module adding the same key to one of
	 * these maps would clash in the MapBinder.
	 */
	public static final String PROTOCOL_NAME = "http";
	
	private final Map<String,HttpProtocolConfig> configs;

	public HttpModule(Map<String,HttpProtocolConfig> configs) {
		this.configs=configs;
	}

	@Override
	protected void configure() {
		
		// The map may be null; DefaultHttpProtocolConfig then answers null for every backend.
		this.bind(DefaultHttpProtocolConfig.class).toInstance(new DefaultHttpProtocolConfig(configs));
		
		this.bind(HttpConfig.class).to(DefaultHttpConfig.class).in(Singleton.class);
		
		// Links to the HttpConfig key, so the lifecycle set receives the same singleton that
		// serves getConfig. Without that, events would fill a different instance.
		Multibinder.newSetBinder(binder(), NamespacedResource.class).addBinding().to(HttpConfig.class).in(Singleton.class);
		
        Multibinder.newSetBinder(binder(), BackendScopedResource.class).addBinding().to(HttpConfig.class).in(Singleton.class);
        
        // Together with the other map bindings, callers can choose the HTTP implementation by the
        // protocol name.
        MapBinder.newMapBinder(binder(), String.class, VBankChannelInitializer.class).addBinding(PROTOCOL_NAME).to(HttpChannelInitializer.class).in(Singleton.class);
        
        // TypeLiteral keeps the wildcard generic types, so the binding matches injection points
        // declared as Map<String, OperationDecoder<?>>.
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {}, new TypeLiteral<OperationDecoder<?>>() {})
		.addBinding(PROTOCOL_NAME).to(HttpOperationStubDecoder.class).in(Singleton.class);

        MapBinder.newMapBinder(binder(), String.class, ProxyChannelInitializer.class).addBinding(PROTOCOL_NAME).to(HttpProxyChannelInitializer.class).in(Singleton.class);
        
        // Singleton, because HttpChannelInitializer adds this one instance to every channel
        // pipeline.
        bind(HttpServiceResponseEncoder.class).in(Singleton.class);
        
        bind(HttpServiceRequestDecoder.class).in(Singleton.class);
        
        MapBinder.newMapBinder(binder(), String.class, ProtocolSchemalResolver.class).addBinding(PROTOCOL_NAME).to(HttpProtocolSchemalResolver.class).in(Singleton.class);

        MapBinder.newMapBinder(binder(), String.class, DefaultProtocolResponseProvider.class).addBinding(PROTOCOL_NAME).to(DefaultHttpResponseProvider.class).in(Singleton.class);
        
        // Keyed by request class rather than protocol name and left unscoped, so Guice builds a
        // new adapter for each injection.
        MapBinder.newMapBinder(binder(), new TypeLiteral<Class<? extends OperationRequest>>() {}, new TypeLiteral<ProtocolMatchKeyAdapter>() {})
		.addBinding(HttpOperationRequest.class).to(HttpMatchKeyAdapter.class);
        
        // The wildcard value type must match the injection point exactly, hence the TypeLiteral.
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},new TypeLiteral<ProxiedRequestAdapter<? extends ServiceRequest<?>>>() {})
        .addBinding(PROTOCOL_NAME).to(HttpProxiedRequestAdapter.class).in(Singleton.class);
        
        bind(HttpRequestMetadataParser.class).in(Singleton.class);

        bind(TemplateWrapperFactory.class).in(Singleton.class);
        
        bind(XMLParserProvider.class).in(Singleton.class);
        
	}

}

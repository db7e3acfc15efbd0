/*
 * Guice module that wires the proxy response source. It binds the client registry, adds the proxy
 * response provider to the shared provider set, and makes DefaultProxies the single Proxies
 * registry. The two address maps given at construction become the DefaultProxyBackendsConfig
 * instance. Several map binders are declared with no entries, so injecting those maps succeeds
 * even when no other module contributes to them.
 */
package com.rensatec.arch.qe.vbank.proxy;

import com.rensatec.arch.qe.vbank.backends.BackendScopedResource;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;
import com.rensatec.arch.qe.vbank.proxy.client.ClientFactory;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyClients;
import com.rensatec.arch.qe.vbank.proxy.provider.ProxyResponseProvider;
import com.rensatec.arch.qe.vbank.proxy.request.ProxiedRequestAdapter;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.response.provider.ResponseProvider;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.util.Map;

import javax.inject.Singleton;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ProxyResponseProviderModule extends AbstractModule {

	public static final String SOURCE = "proxy";

	/**
	 * Passed first to DefaultProxyBackendsConfig, so it becomes the backend-address map read by
	 * get; the second map becomes the forward-proxy map read by getProxy.
	 */
	private final Map<String, BackendAddress> defaultNamespaceProxy;
	private final Map<String, BackendAddress> defaultBackendProxy;

	@Override
	public void configure() {

		bind(ProxyClients.class).in(Singleton.class);
		MapBinder.newMapBinder(binder(), String.class, ClientFactory.class);
		MapBinder.newMapBinder(binder(), String.class, ProxyChannelInitializer.class);

		// A set contribution, so this provider is added alongside other ResponseProvider bindings
		// rather than replacing them.
		Multibinder.newSetBinder(binder(), ResponseProvider.class).addBinding().to(ProxyResponseProvider.class)
				.in(Singleton.class);

		bind(DefaultProxyBackendsConfig.class).toInstance(new DefaultProxyBackendsConfig(this.defaultNamespaceProxy, this.defaultBackendProxy));
		bind(Proxies.class).to(DefaultProxies.class).in(Singleton.class);
		// Binding to Proxies, which is itself a singleton, makes both set entries resolve to the
		// same DefaultProxies instance that direct Proxies injection receives.
		Multibinder.newSetBinder(binder(), NamespacedResource.class).addBinding().to(Proxies.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), BackendScopedResource.class).addBinding().to(Proxies.class)
				.in(Singleton.class);

		// With no resolver entries, DefaultProxies falls back to TCP for any backend address that
		// has a port.
		MapBinder.newMapBinder(binder(), String.class, ProtocolSchemalResolver.class);

		// TypeLiterals are needed because the wildcard generic value type cannot be written as a
		// plain Class.
		MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {
		}, new TypeLiteral<ProxiedRequestAdapter<? extends ServiceRequest<?>>>() {
		});
	}

}

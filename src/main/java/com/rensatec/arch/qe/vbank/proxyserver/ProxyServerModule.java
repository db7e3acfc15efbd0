/*
 * Binds the tunnel proxy's config, its ProxyServer and DefaultNamespaceProxyHook, and registers
 * that hook as both a start hook and a stop hook. Because the hook is bound as a singleton, both
 * registrations resolve to the same instance, so whatever it sets up at start is what it tears
 * down at stop.
 */
package com.rensatec.arch.qe.vbank.proxyserver;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.simplyti.service.hook.ServerStartHook;
import com.simplyti.service.hook.ServerStopHook;

import javax.inject.Singleton;

import lombok.RequiredArgsConstructor;

/**
 * The tunnel proxy (-t): its server starts and stops with vBank.
 */
@RequiredArgsConstructor
public class ProxyServerModule extends AbstractModule {

	private final ProxyServerConfig config;

	@Override
	protected void configure() {
		bind(ProxyServerConfig.class).toInstance(config);
		bind(ProxyServer.class).in(Singleton.class);
		bind(DefaultNamespaceProxyHook.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), ServerStartHook.class).addBinding().to(DefaultNamespaceProxyHook.class);
		Multibinder.newSetBinder(binder(), ServerStopHook.class).addBinding().to(DefaultNamespaceProxyHook.class);
	}

}

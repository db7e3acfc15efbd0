/*
 * Guice module that binds the given strategy name as a DefaultResponseProviderConfig instance. It
 * also adds DefaultResponseProvider, as a singleton, to the multibound set of ResponseProvider
 * implementations, so the provider gets this config through its injected constructor.
 */
package com.rensatec.arch.qe.vbank.basic;

import com.rensatec.arch.qe.vbank.basic.provider.DefaultResponseProvider;
import com.rensatec.arch.qe.vbank.basic.provider.DefaultResponseProviderConfig;
import com.rensatec.arch.qe.vbank.response.provider.ResponseProvider;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import javax.inject.Singleton;

public class DefaultResponseProviderModule extends AbstractModule {
	private final String defaultResponseProvider;

	public DefaultResponseProviderModule(String defaultResponseProvider) {
		this.defaultResponseProvider = defaultResponseProvider;
	}

	@Override
	public void configure() {
		bind(DefaultResponseProviderConfig.class)
				.toInstance(new DefaultResponseProviderConfig(defaultResponseProvider));
		// Multibinder adds to a shared set that other modules can also add to, rather than making
		// a single binding that would clash with others.
		Multibinder.newSetBinder(binder(), ResponseProvider.class)
				.addBinding().to(DefaultResponseProvider.class).in(Singleton.class);
	}
}

/*
 * Wires the contracts feature into Guice, with DefaultContracts bound as the singleton Contracts.
 * That same singleton is also added to the namespaced and backend-scoped resource sets, so
 * lifecycle events reach the store that holds the contracts. The module also registers the HTTP
 * API and the file-based loader.
 */
package com.rensatec.arch.qe.vbank.contract;

import com.rensatec.arch.qe.vbank.FileResourceProvider;
import com.rensatec.arch.qe.vbank.backends.BackendScopedResource;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.simplyti.service.api.builder.ApiProvider;

import javax.inject.Singleton;

public class ContractsModule extends AbstractModule{

	@Override
	public void configure() {
		bind(Contracts.class).to(DefaultContracts.class).in(Singleton.class);
		
		Multibinder.newSetBinder(binder(),NamespacedResource.class).addBinding().to(Contracts.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(),BackendScopedResource.class).addBinding().to(Contracts.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(),ApiProvider.class).addBinding().to(ContractsApi.class).in(Singleton.class);
		
		// Declaring the map binder lets Map<String, ContractParser<?>> be injected into
		// DefaultContracts even when no parser is added.
		MapBinder.newMapBinder(binder(),new TypeLiteral<String>() {},new TypeLiteral<ContractParser<?>>() {});
		
		Multibinder.newSetBinder(binder(),FileResourceProvider.class).addBinding().to(FileResourceContractsProvider.class).in(Singleton.class);
	}

}

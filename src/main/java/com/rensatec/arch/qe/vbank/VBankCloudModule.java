/*
 * Guice module that wires the vBank server: JSON serialization, namespaces, backends, operations,
 * channel handlers, session services, events and the TLS certificate. Most components are bound as
 * singletons, and many are also added to shared Multibinder sets (NamespacedResource,
 * BackendScopedResource, ApiProvider, ServiceRequestHook, ServerStopHook) so consumers can inject
 * all contributors together. Empty set and map binders are declared so those collections can still
 * be injected when nothing contributes to them. Default-namespace and workspace bindings exist
 * only when backends were supplied, and the certificate comes either from the caller or from a
 * freshly generated self-signed one.
 */
package com.rensatec.arch.qe.vbank;

import com.rensatec.arch.qe.vbank.api.events.EventNotifier;
import com.rensatec.arch.qe.vbank.api.events.EventsApi;
import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.api.sessions.SessionsManagerApi;
import com.rensatec.arch.qe.vbank.backends.BackendScopedResource;
import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.backends.BackendsApi;
import com.rensatec.arch.qe.vbank.backends.PortDefinedBackends;
import com.rensatec.arch.qe.vbank.backends.ServerCertificate;
import com.rensatec.arch.qe.vbank.channel.DecodeSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.InjectSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.ServiceRequestHandler;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.fs.watch.FileSystemWatchService;
import com.rensatec.arch.qe.vbank.hook.ServiceRequestHook;
import com.rensatec.arch.qe.vbank.namespaces.DefaultNamespaces;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;
import com.rensatec.arch.qe.vbank.namespaces.Namespaces;
import com.rensatec.arch.qe.vbank.namespaces.api.NamespacesApi;
import com.rensatec.arch.qe.vbank.operation.DefaultOperations;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.operation.Operations;
import com.rensatec.arch.qe.vbank.operations.api.OperationsApi;
import com.rensatec.arch.qe.vbank.response.provider.DefaultProtocolResponseProvider;
import com.rensatec.arch.qe.vbank.response.provider.ResponseProvider;
import com.rensatec.arch.qe.vbank.sessions.DataLocatorService;
import com.rensatec.arch.qe.vbank.sessions.SessionIdentifierService;
import com.fasterxml.jackson.databind.Module;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;
import com.simplyti.service.api.builder.ApiProvider;
import com.simplyti.service.hook.ServerStartHook;
import com.simplyti.service.hook.ServerStopHook;
import com.simplyti.service.serializer.json.JacksonModule;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import lombok.SneakyThrows;

public class VBankCloudModule extends AbstractModule {
	
	private final Path defaultNamespaceWorkspace;
	private final Map<String, Backend> defaultNamespaceBackends;
	private final PortRange portRange;
	private final boolean verbose;
	private final int defaultNamespaceWorkspaceWaitRetries;
	private final long defaultNamespaceWorkspaceWaitDelay;
	/**
	 * Null when the six-argument constructor is used; configure then falls back to a self-signed
	 * certificate.
	 */
	private final PrivateKey key;
	private final List<X509Certificate> certs;

	/**
	 * Constructor without TLS material; leaving key and certs null makes configure generate a
	 * self-signed certificate.
	 */
	public VBankCloudModule(Path defaultNamespaceWorkspace, Map<String, Backend> defaultNamespaceBackends, 
			PortRange portRange, boolean verbose, int defaultNamespaceWorkspaceWaitRetries,
			long defaultNamespaceWorkspaceWaitDelay) {
		this.defaultNamespaceBackends=defaultNamespaceBackends;
		this.defaultNamespaceWorkspace=defaultNamespaceWorkspace;
		this.portRange=portRange;
		this.verbose=verbose;
		this.defaultNamespaceWorkspaceWaitRetries=defaultNamespaceWorkspaceWaitRetries;
		this.defaultNamespaceWorkspaceWaitDelay=defaultNamespaceWorkspaceWaitDelay;
		this.key = null;
		this.certs = null;
	}

	public VBankCloudModule(Path defaultNamespaceWorkspace, Map<String, Backend> defaultNamespaceBackends,
			PortRange portRange, boolean verbose, int defaultNamespaceWorkspaceWaitRetries,
			long defaultNamespaceWorkspaceWaitDelay, PrivateKey key, List<X509Certificate> certs) {

		this.defaultNamespaceBackends=defaultNamespaceBackends;
		this.defaultNamespaceWorkspace=defaultNamespaceWorkspace;
		this.portRange=portRange;
		this.verbose=verbose;
		this.defaultNamespaceWorkspaceWaitRetries=defaultNamespaceWorkspaceWaitRetries;
		this.defaultNamespaceWorkspaceWaitDelay=defaultNamespaceWorkspaceWaitDelay;
		this.key = key;
		this.certs = certs;
	}

	@Override
	@SneakyThrows
	protected void configure() {
		install(new JacksonModule());
		
		Multibinder.newSetBinder(binder(),Module.class).addBinding().to(VbankDomainModule.class).in(Singleton.class);
		bind(VBankCloud.class).in(Singleton.class);
		
		// Linked to the VBankCloud key, which is a singleton, so the stop hook is the same
		// instance that is injected elsewhere.
		Multibinder.newSetBinder(binder(),ServerStopHook.class).addBinding().to(VBankCloud.class).in(Singleton.class);

		bind(PortRange.class).toInstance(portRange);
		
		bind(VBankConfig.class).toInstance(VBankConfig.builder().verbose(verbose).build());
		
		bind(Namespaces.class).to(DefaultNamespaces.class).in(Singleton.class);
		// Declaring the set with no entries lets Set<NamespacedResource> be injected even if no
		// module contributes.
		Multibinder.newSetBinder(binder(), NamespacedResource.class);
		Multibinder.newSetBinder(binder(), ApiProvider.class).addBinding().to(NamespacesApi.class).in(Singleton.class);
		
		bind(Backends.class).to(PortDefinedBackends.class).in(Singleton.class);

		// Linked to the Backends key, so the PortDefinedBackends singleton is also the namespaced
		// resource rather than a second instance.
		Multibinder.newSetBinder(binder(), NamespacedResource.class).addBinding()
		.to(Backends.class).in(Singleton.class);	

		Multibinder.newSetBinder(binder(), BackendScopedResource.class);
		
		Multibinder.newSetBinder(binder(), ApiProvider.class).addBinding().to(BackendsApi.class).in(Singleton.class);
		
		bind(Operations.class).to(DefaultOperations.class).in(Singleton.class);
		
		// One DefaultOperations singleton is registered in both the namespaced and the
		// backend-scoped resource sets.
		Multibinder.newSetBinder(binder(), NamespacedResource.class).addBinding()
		.to(Operations.class).in(Singleton.class);
		
		Multibinder.newSetBinder(binder(), BackendScopedResource.class).addBinding()
		.to(Operations.class).in(Singleton.class);
		
		Multibinder.newSetBinder(binder(), ApiProvider.class).addBinding().to(OperationsApi.class).in(Singleton.class);
		
		// Empty map of channel initializers keyed by string; other modules add entries to it.
		MapBinder.newMapBinder(binder(), String.class, VBankChannelInitializer.class);
		bind(ServiceRequestHandler.class).in(Singleton.class);
		bind(DecodeSessionDataHandler.class).in(Singleton.class);
		bind(InjectSessionDataHandler.class).in(Singleton.class);
		
		bind(DataLocatorService.class).in(Singleton.class);
		bind(SessionIdentifierService.class).in(Singleton.class);
		bind(SessionsManagerApi.class).in(Singleton.class);
		
		Multibinder.newSetBinder(binder(), ApiProvider.class).addBinding().to(SessionsManagerApi.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(),ResponseProvider.class);
		MapBinder.newMapBinder(binder(), String.class, DefaultProtocolResponseProvider.class);
		
		// TypeLiterals are required because OperationDecoder<?> is a generic type that a Class
		// literal cannot express.
		MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {}, new TypeLiteral<OperationDecoder<?>>() {});
		
		Multibinder.newSetBinder(binder(),ServiceRequestHook.class);
		bind(EventsApi.class).in(Singleton.class);
		// EventsApi is one singleton that also serves as the EventNotifier, an ApiProvider and a
		// ServiceRequestHook.
		bind(EventNotifier.class).to(EventsApi.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), ApiProvider.class).addBinding().to(EventsApi.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(),ServiceRequestHook.class).addBinding().to(EventsApi.class).in(Singleton.class);
		
		// Optional<VbankWorkspace> stays absent unless the key is bound further down, which only
		// happens when backends and a workspace path are both given.
		OptionalBinder.newOptionalBinder(binder(), VbankWorkspace.class);
		Multibinder.newSetBinder(binder(),FileResourceProvider.class);
		
		// Without backends, for example when the map is null, no DefaultNamespace, start hook or
		// workspace is bound.
		if (defaultNamespaceBackends!=null && !defaultNamespaceBackends.isEmpty()) {
			bind(DefaultNamespace.class).toInstance(new DefaultNamespace(defaultNamespaceBackends));
			Multibinder.newSetBinder(binder(),ServerStartHook.class).addBinding().to(DefaultNamespaceHook.class).in(Singleton.class);
			// The workspace also needs a path; with backends but a null path only the default
			// namespace is set up.
			if (defaultNamespaceWorkspace!=null) {
				bind(VbankWorkspaceConfig.class).toInstance(
						new VbankWorkspaceConfig(defaultNamespaceWorkspace, defaultNamespaceWorkspaceWaitRetries, defaultNamespaceWorkspaceWaitDelay));
				// The provider is a singleton, so the instance that supplies
				// FileSystemWatchService is the same one registered as a stop hook.
				bind(FileSystemWatchServiceProvider.class).in(Singleton.class);
				bind(FileSystemWatchService.class).toProvider(FileSystemWatchServiceProvider.class).in(Singleton.class);
				Multibinder.newSetBinder(binder(),ServerStopHook.class).addBinding().to(FileSystemWatchServiceProvider.class).in(Singleton.class);
				bind(VbankWorkspace.class).in(Singleton.class);
			}
		}
		
		// Both key and certificates must be present; if only one is given, the self-signed
		// fallback is used.
		if (key != null && certs!=null) {
			// The list is copied into an array in its original order for ServerCertificate.
			bind(ServerCertificate.class).toInstance(new ServerCertificate(certs.toArray(new X509Certificate[0]), key));
		} else {
			// No key/certificate supplied: fall back to a self-signed certificate
			SelfSignedCertificate sc = new SelfSignedCertificate();
			bind(ServerCertificate.class).toInstance(new ServerCertificate(new X509Certificate[] {sc.cert()}, sc.key()));
		}
	}

}

/*
 * Keeps the set of known namespace names and tells every injected NamespacedResource when a
 * namespace appears or goes away. Creating with backends registers each backend's namespace,
 * starts every backend creation through Backends, and joins their futures with a PromiseCombiner
 * before building the Namespace. Removal drops the name first, then waits for every resource's
 * asynchronous removal.
 */
package com.rensatec.arch.qe.vbank.namespaces;

import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.namespaces.api.Namespace;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;
import io.netty.util.concurrent.PromiseCombiner;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

@SuppressWarnings("deprecation")
public class DefaultNamespaces implements Namespaces{
	
	private final Set<NamespacedResource> namespacedResources;
	private final Collection<String> values;
	private final Backends backends;

	@Inject
	public DefaultNamespaces(Set<NamespacedResource> namespacedResources, Backends backends) {
		this.namespacedResources=namespacedResources;
		// A concurrent key set, and all() hands out this same live set, so callers see later
		// changes.
		this.values = ConcurrentHashMap.newKeySet();
		this.backends=backends;
	}
	
	@Override
	public Future<Namespace> create(String name, Map<String, Backend> backends, EventExecutor executor) {
		PromiseCombiner combiner = new PromiseCombiner(executor);
		
		Map<String,Backend> created=new HashMap<>(backends.size());
		
		backends.forEach((bName,backend)->{
			// A backend that carries its own namespace is created there, not under the requested
			// name; name "a" with a backend namespaced "b" registers "b".
			String namespace = backend.namespace() != null ? backend.namespace(): name;
			// Resources are notified only the first time a namespace name is seen by this method.
			if(!this.values.contains(namespace)) {
				this.values.add(namespace);
				this.namespacedResources.forEach(namespaced->namespaced.namespaceCreated(namespace));
			}
			// The copy takes its name from the map key, so bName wins over any name inside the
			// backend value.
			combiner.add(createBackend(executor, created, namespace, Backend.builder()
				.name(bName)
				.type(backend.type())
				.port(backend.port())
				.ssl(backend.ssl())
				.backendSessionLocators(backend.backendSessionLocators())
				.injectedBackendSessionLocators(backend.injectedBackendSessionLocators())
				.hostname(backend.hostname())
				.namespace(backend.namespace())
				.options(backend.options())
				.build()));
		});
		
		Promise<Void> promise = executor.newPromise();
		// finish must follow every add; the void promise completes once all added futures do,
		// failing if any failed, and at once for an empty backend map.
		combiner.finish(promise);

		Promise<Namespace> namespacePromise = executor.newPromise();
		promise.addListener(f->{
			if(f.isSuccess()) {
				// The listeners in createBackend fill created before the combiner finishes, so the
				// Namespace holds every created backend keyed by name.
				namespacePromise.setSuccess(new Namespace(name,created));
			}else {
				namespacePromise.setFailure(f.cause());
			}
		});
		return namespacePromise;
	}

	private Future<Void> createBackend(EventExecutor executor, Map<String, Backend> created,
			String namespace, Backend backend) {
		Promise<Void> promise=executor.newPromise();
		Future<Backend> future = this.backends.create(namespace,backend,executor);
		future.addListener(f->{
			if(f.isSuccess()) {
				// Stores the backend returned by Backends, not the requested one, under the
				// requested name.
				created.put(backend.name(), future.getNow());
				promise.setSuccess(null);
			}else {
				promise.setFailure(f.cause());
			}
		});
		return promise;
	}

	
	@Override
	public void create(String name) {
		// Unlike the asynchronous create, this notifies resources even when the name already
		// exists.
		this.values.add(name);
		this.namespacedResources.forEach(namespaced->namespaced.namespaceCreated(name));
	}
	
	@Override
	public Future<Void> remove(String name, EventExecutor executor) {
		// The name leaves the set before resources finish, so it stays removed even if a resource
		// fails.
		this.values.remove(name);
		PromiseCombiner combiner = new PromiseCombiner(executor);
		this.namespacedResources.forEach(namespaced->combiner.add(remove(executor,namespaced,name)));
		Promise<Void> promise = executor.newPromise();
		combiner.finish(promise);
		return promise;
	}
	
	private Future<Void> remove(EventExecutor executor, NamespacedResource namespaced, String name) {
		return namespaced.namespaceRemoved(name, executor);
	}
	
	@Override
	public Collection<String> all() {
		return this.values;
	}

	@Override
	public String get(String name) {
		// Returns the name itself or null, which the HTTP layer turns into not found.
		if(this.values.contains(name)) {
			return name;
		}else {
			return null;
		}
	}

}

/*
 * Builds and caches the endpoint used to reach each real backend, per namespace and backend name.
 * Lifecycle callbacks drive it, and namespaceCreated must run first to create the namespace's
 * inner map. backendCreated then reads the configured address and resolves a scheme through the
 * resolver for the backend's type. It adds client-certificate SSL when configured, wraps the
 * endpoint in a SOCKS5 or HTTP forward proxy when one is set, and stores the result. get and
 * findEntryByHostnameAndPort read only this cache.
 */
package com.rensatec.arch.qe.vbank.proxy;

import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.backends.Backends;
import com.google.common.collect.Maps;
import com.simplyti.service.clients.Address;
import com.simplyti.service.clients.Endpoint;
import com.simplyti.service.clients.Schema;
import com.simplyti.service.clients.proxy.ProxiedEndpoint;
import com.simplyti.service.clients.proxy.ProxiedEndpointBuilder;
import com.simplyti.service.clients.ssl.SSLEndpoint;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultProxies implements Proxies {

	private static final Logger log = LogManager.getLogger(DefaultProxies.class);

	private static final Schema TCP = new Schema("tcp", false, 0);

	private final DefaultProxyBackendsConfig defaultProxies;
	/**
	 * Namespace name to backend name to resolved proxy. Both levels are concurrent maps.
	 */
	private final Map<String, Map<String, BackendProxy>> values;
	private final Map<String, ProtocolSchemalResolver> schemaResolvers;

	@Inject
	private Backends backends;

	@Inject
	public DefaultProxies(final DefaultProxyBackendsConfig defaultProxies,
			final Map<String, ProtocolSchemalResolver> schemaResolvers) {
		this.defaultProxies = defaultProxies;
		this.schemaResolvers = schemaResolvers;
		this.values = Maps.newConcurrentMap();
	}

	@Override
	public BackendProxy get(final String namespace, final String backend) {
		// Returns null for an unknown namespace, or for a backend that backendCreated skipped or
		// never saw.
		return values.containsKey(namespace) ? values.get(namespace).get(backend) : null;
	}

	@Override
	public void createProxy(final String backendName, final BackendAddress backendAddress) {
		// Only records the address in the config. No endpoint exists until backendCreated runs for
		// that backend name in a namespace.
		defaultProxies.addProxy(backendName, backendAddress);
	}

	private Endpoint endpoint(final String namespace, final String backend, final BackendAddress backendAddress) {
		final Endpoint base = baseEndpoint(namespace, backend, backendAddress);

		// SSL is added only when both certificate and key are set, and both are read from the
		// backend address's options.
		if (Objects.nonNull(base) && Objects.nonNull(backendAddress.options().clientCertificate())
                && Objects.nonNull(backendAddress.options().privateKey())) {
			return new SSLEndpoint(base.schema(), base.address(), backendAddress.options().privateKey(), backendAddress.options().clientCertificate());
		}

		return base;
	}

	private Endpoint baseEndpoint(final String namespace, final String backend, final BackendAddress backendAddress) {
		// No scheme plus an explicit port, for example null and 8080, means raw TCP without
		// looking up the backend type.
		if (Objects.isNull(backendAddress.scheme()) && backendAddress.address().port() > 0) {
			return new Endpoint(TCP, backendAddress.address());
		}
		
		Backend back = backends.get(namespace, backend);

		if (back != null && schemaResolvers.containsKey(back.type())) {
			// Resolvers are keyed by backend type. An unknown scheme may resolve to null, which
			// falls back to TCP when a port is given, and to no endpoint otherwise.
			final Schema schema = schemaResolvers.get(back.type()).get(backendAddress.scheme());
			if (Objects.isNull(schema)) {
				return backendAddress.address().port() > 0 ? new Endpoint(TCP, backendAddress.address()) : null;
			}

			if (backendAddress.address().port() > 0) {
				return new Endpoint(schema, backendAddress.address());
			} 

			// Without a port, the scheme's default port is used. For example, a schema whose
			// defaultPort is 443 with host h gives h:443.
			return new Endpoint(schema, new Address(backendAddress.address().host(), schema.defaultPort()));
		}

		// Covers a missing backend record or a type with no resolver: TCP if a port is given,
		// otherwise no endpoint.
		if (backendAddress.address().port() > 0) {
			return new Endpoint(TCP, backendAddress.address());
		} 
		
		return null;
	}

	private Endpoint proxiedEndpoint(final Endpoint endpoint, final BackendAddress proxyAddress) {
		final String scheme = proxyAddress.scheme();

		ProxiedEndpointBuilder proxy = ProxiedEndpoint.of(endpoint);
		if (Objects.nonNull(proxyAddress.auth())) {
			proxy.withUsername(proxyAddress.auth().username()).withPassword(proxyAddress.auth().password());
		}

		if ("socks5".equals(scheme)) {
			// Any port of -1 or below becomes 1080 for SOCKS5 and 80 for HTTP; port 0 is passed
			// through unchanged.
			return proxy.throughSocks5(proxyAddress.address().host(), proxyAddress.address().port() > -1 ? proxyAddress.address().port() : 1080);
		} else if ("http".equals(scheme)) {
			return proxy.throughHTTP(proxyAddress.address().host(), proxyAddress.address().port() > -1 ? proxyAddress.address().port() : 80);
		} else {
			// Any other scheme, including null, throws here and so aborts backendCreated for that
			// backend.
			throw new IllegalArgumentException("Unsupported proxy protocol");
		}
	}

	@Override
	public void namespaceCreated(final String name) {
		values.put(name, Maps.newConcurrentMap());
	}

	@Override
	public Future<Void> namespaceRemoved(final String name, final EventExecutor executor) {
		// Returning null from computeIfPresent deletes the namespace entry after each backend has
		// been passed to backendRemoved. Removal is synchronous, so an already succeeded future is
		// returned.
		values.computeIfPresent(name, (key, backends) -> {
			backends.keySet().forEach(backend -> this.backendRemoved(name, backend));
			return null;
		});
		return executor.newSucceededFuture(null);
	}

	@Override
	public void backendCreated(String namespace, String backend) {
		// Backends without a configured default address get no cached proxy.
		BackendAddress address = this.defaultProxies.get(backend);

		if (address == null) 
			return;

		Endpoint endpoint = this.endpoint(namespace, backend, address);

		if (endpoint == null) 
			return;

		log.info("Use real backend for {}: {}", backend, endpoint);

		BackendAddress proxyAddress = this.defaultProxies.getProxy(backend);

		// With a forward proxy, the cached options come from the proxy address rather than the
		// backend address.
		if (proxyAddress != null) {				
			// Requires namespaceCreated to have run for this namespace; otherwise values.get
			// returns null and this throws NullPointerException.
			this.values.get(namespace).put(backend,
					new BackendProxy(proxiedEndpoint(endpoint, proxyAddress), address.uri(), proxyAddress.options()));
		} else {
			this.values.get(namespace).put(backend, new BackendProxy(endpoint, address.uri(), address.options()));
		}
	}

	@Override
	public void backendRemoved(String namespace, String backend) {
		values.computeIfPresent(namespace, (key, backends) -> {
			backends.remove(backend);
			return backends;
		});
	}

	@Override
	public String findEntryByHostnameAndPort(String namespace, String host, Integer port) {
		// Linear scan where the first backend whose endpoint address equals the host and port
		// wins. An unknown namespace throws NullPointerException.
		for (Map.Entry<String, BackendProxy> entry : this.values.get(namespace).entrySet()) {
			BackendProxy backend = entry.getValue();
			Address address = backend.endpoint().address();
			Address wanted = new Address(host, port);
			if (address.equals(wanted)) {
				return entry.getKey();
			}
		}

		return null;
	}

}

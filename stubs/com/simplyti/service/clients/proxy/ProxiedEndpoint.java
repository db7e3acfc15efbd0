// Stand-in for the simplyti service clients library (not served by any registry), written from this project's callers.
package com.simplyti.service.clients.proxy;

import com.simplyti.service.clients.Endpoint;
import com.simplyti.service.clients.ssl.SSLEndpoint;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * An endpoint reached through a proxy; it keeps the target's client key and certificates, if any.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class ProxiedEndpoint extends SSLEndpoint {

	private final Proxy proxy;

	ProxiedEndpoint(Endpoint target, Proxy proxy) {
		super(target.schema(), target.address(), target instanceof SSLEndpoint ? ((SSLEndpoint) target).key() : null,
				target instanceof SSLEndpoint ? ((SSLEndpoint) target).certificates() : null);
		this.proxy = proxy;
	}

	public static ProxiedEndpointBuilder of(Endpoint target) {
		return new ProxiedEndpointBuilder(target);
	}

	@Override
	public String toString() {
		return super.toString() + " through " + proxy.type() + " " + proxy.address();
	}

}

// Stand-in for the simplyti service clients library (not served by any registry), written from this project's callers.
package com.simplyti.service.clients.ssl;

import com.simplyti.service.clients.Address;
import com.simplyti.service.clients.Endpoint;
import com.simplyti.service.clients.Schema;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * An endpoint reached over TLS with a client key and certificate chain.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class SSLEndpoint extends Endpoint {

	private final PrivateKey key;
	private final List<X509Certificate> certificates;

	public SSLEndpoint(Schema schema, Address address, PrivateKey key, List<X509Certificate> certificates) {
		super(schema, address);
		this.key = key;
		this.certificates = certificates;
	}

}

package com.rensatec.arch.qe.vbank.backends;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Represents a virtual host certificate.
 */
@Accessors(fluent = true)
@AllArgsConstructor
public class ServerCertificate {

	/**
	 * Certificate chain exposed by this virtual host.
	 */
	@Getter
	private final X509Certificate[] certificateChain;

	/**
	 * Private key of this virtual host.
	 */
	@Getter
	private final PrivateKey privateKey;

}

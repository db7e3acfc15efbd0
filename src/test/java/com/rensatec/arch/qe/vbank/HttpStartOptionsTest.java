/*
 * Tests http start options that each need their own program, so each test starts a Vbank in
 * try-with-resources and closes it before the next test runs. One test checks that -dr close drops
 * requests no stub matches while matched paths still answer. The other test serves TLS from a PEM
 * key and certificate pair made by Netty's SelfSignedCertificate, and checks that the handshake
 * presents that certificate.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import org.junit.jupiter.api.Test;

/**
 * http backends under start options that need a server of their own, one at a time.
 */
class HttpStartOptionsTest {

	@Test
	void noStubMatchesClosesWithDefaultResponseClose() throws Exception {
		int port = Vbank.freePort();
		// With -dr close, an unmatched path gets no response at all, while a path the workspace
		// stubs match still gets 200 OK.
		try (Vbank vbank = new Vbank("-w", Vbank.workspace().toString(), "-b", "web=http:" + port, "-dr", "close")) {
			assertEquals("[closed]", Vbank.raw(port, "GET /nothing HTTP/1.1\r\nHost: x\r\n\r\n"));
			assertTrue(Vbank.raw(port, "GET /accounts/1 HTTP/1.1\r\nHost: x\r\n\r\n").contains("200 OK"));
		}
	}

	@Test
	void tlsWithPemKeyAndCertificate() throws Exception {
		SelfSignedCertificate pem = new SelfSignedCertificate("vbank.test");
		int port = Vbank.freePort();
		Path workspace = Vbank.workspace();
		// The ":true" suffix turns TLS on for this backend, and -k and -c give the PEM key and
		// certificate files. The socket trusts any certificate, so the self-signed one passes the
		// handshake.
		try (Vbank vbank = new Vbank("-w", workspace.toString(), "-b", "tls=http:" + port + ":true",
				"-k", pem.privateKey().getPath(), "-c", pem.certificate().getPath());
				SSLSocket socket = (SSLSocket) Vbank.TRUST_ALL.getSocketFactory().createSocket("127.0.0.1", port)) {
			socket.startHandshake();
			// The first peer certificate is the server's own, so it must equal the generated
			// certificate.
			assertEquals(pem.cert(), (X509Certificate) socket.getSession().getPeerCertificates()[0]);
		}
	}

}

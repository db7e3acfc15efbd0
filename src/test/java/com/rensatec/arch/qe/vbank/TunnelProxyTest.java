/*
 * Starts vBank in-process with one backend, web, whose real address has nothing listening, plus an
 * HTTP tunnel proxy, and checks what travels through the tunnels. A CONNECT to the real address
 * must get a 200 and then the answer of the stub written at start. A CONNECT to a port with no
 * listener must close the client. A second vBank, in its own JVM with a SOCKS5 tunnel proxy, must
 * serve web's address virtually and relay other addresses to a plain HTTP server.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The tunnel proxy (-t): tunnels to a real backend's address reach its virtual backend, others are
 * relayed.
 */
class TunnelProxyTest {

	private static final int WEB = Vbank.freePort();
	/** The real backend of web: nothing listens there, so only the virtual backend can answer. */
	private static final int REAL = Vbank.freePort();
	private static final int PROXY = Vbank.freePort();

	private static Path workspace;
	private static Vbank vbank;

	@BeforeAll
	static void start() throws Exception {
		workspace = Files.createTempDirectory("vbank-tunnel");
		Files.createDirectories(workspace.resolve("stubs"));
		// The stub answers GET /x on web with the body {"from":"virtual"}, which the tests match
		// with endsWith.
		Files.writeString(workspace.resolve("stubs/web.yml"), "when: {backend: web, method: GET, path: /x}\nthen:\n  - return: {from: virtual}\n");
		vbank = new Vbank("-w", workspace.toString(), "-b", "web=http:" + WEB, "-rb", "web=http://127.0.0.1:" + REAL, "-t", "http:" + PROXY);
	}

	@AfterAll
	static void stop() {
		vbank.close();
	}

	/**
	 * Writes the request and reads until the answer holds the given end, or the connection closes.
	 */
	private static String exchange(Socket socket, String request, String end) throws Exception {
		// A missing answer then fails the test with a SocketTimeoutException instead of hanging
		// it.
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
		InputStream in = socket.getInputStream();
		StringBuilder answer = new StringBuilder();
		// The end is checked before each single-byte read, so reading stops right after the end
		// and leaves later bytes on the socket for the next exchange; each byte becomes one char,
		// so only ASCII answers read correctly.
		for (int read; !answer.toString().contains(end) && (read = in.read()) >= 0;) {
			answer.append((char) read);
		}
		return answer.toString();
	}

	@Test
	void httpTunnelsReachTheVirtualBackendWithTheirFirstBytes() throws Exception {
		// Twenty tunnels, each on a new connection, so that a tunnel that loses its first bytes
		// makes the test fail.
		for (int tunnel = 0; tunnel < 20; tunnel++) {
			try (Socket socket = new Socket("127.0.0.1", PROXY)) {
				assertTrue(exchange(socket, "CONNECT 127.0.0.1:" + REAL + " HTTP/1.1\r\nHost: 127.0.0.1:" + REAL + "\r\n\r\n", "\r\n\r\n").startsWith("HTTP/1.1 200"));
				// Reading stops at "}", the last character of the stub's JSON body.
				String answer = exchange(socket, "GET /x HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "}");
				assertTrue(answer.endsWith("{\"from\":\"virtual\"}"), "tunnel " + tunnel + ": " + answer);
			}
		}
	}

	@Test
	void unreachableDestinationClosesTheClient() throws Exception {
		// A fresh free port has no listener, and raw adds "[closed]" only when the proxy closes
		// the connection within 3 s.
		assertTrue(Vbank.raw(PROXY, "CONNECT 127.0.0.1:" + Vbank.freePort() + " HTTP/1.1\r\n\r\n").endsWith("[closed]"));
	}

	@Test
	void socksTunnelsToBackendsAndToOtherDestinations() throws Exception {
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("real".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		other.start();
		int socks = Vbank.freePort();
		Process process = Vbank.process(Vbank.freePort(), File.createTempFile("vbank", ".log"), "-w", workspace.toString(),
				"-b", "web=http:" + Vbank.freePort(), "-rb", "web=http://127.0.0.1:" + REAL, "-t", "socks5:" + socks);
		try {
			Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socks));
			try (Socket socket = new Socket(proxy)) {
				// With an unresolved address, Java hands the host name to the SOCKS proxy and does
				// not resolve it on the client.
				socket.connect(InetSocketAddress.createUnresolved("127.0.0.1", REAL));
				assertTrue(exchange(socket, "GET /x HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "}").endsWith("{\"from\":\"virtual\"}"));
			}
			try (Socket socket = new Socket(proxy)) {
				// This port is no backend's real address, so the proxy relays the connection to
				// the HTTP server started above.
				socket.connect(InetSocketAddress.createUnresolved("127.0.0.1", other.getAddress().getPort()));
				assertTrue(exchange(socket, "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", "real").endsWith("real"));
			}
		} finally {
			// In finally, so a failed assertion does not leave the other JVM and the server
			// running.
			process.destroyForcibly();
			other.stop(0);
		}
	}

}

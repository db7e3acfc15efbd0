/*
 * End-to-end tests of forwarding http backends. One Vbank runs eight http backends, each
 * forwarding with -rb to a JDK server started here. The echo servers report the path and Host they
 * got, together with URLs of themselves; the TLS server demands a client certificate; and one
 * tunnel proxy serves both HTTP CONNECT and SOCKS5 on a single port. Tests send requests with the
 * JDK client or raw sockets and check the rewritten answers, what the proxy saw and the stub files
 * that recording writes. Every JDK server is added to servers so stop can end it, and the proxy's
 * threads are daemons.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * http backends forwarding to real backends (JDK servers in the test): Host and URL rewriting,
 * upstream HTTP CONNECT and SOCKS5 proxies, a TLS backend that asks for a client certificate, and
 * recording.
 */
class ForwardingTest {

	/**
	 * Taken at class load, before start, so the Vbank bindings and the tests use the same ports.
	 */
	private static final int WEB = Vbank.freePort();
	private static final int PLAIN = Vbank.freePort();
	private static final int VIA_HTTP = Vbank.freePort();
	private static final int VIA_SOCKS = Vbank.freePort();
	private static final int TLS = Vbank.freePort();
	private static final int TLS_VIA = Vbank.freePort();
	private static final int REC = Vbank.freePort();
	private static final int INJ = Vbank.freePort();

	/**
	 * Tunnel threads add to this list while tests read it, so it is synchronized.
	 */
	private static final List<String> proxied = Collections.synchronizedList(new ArrayList<>());
	private static final List<HttpServer> servers = new ArrayList<>();
	private static Path workspace;
	private static ServerSocket proxy;
	private static HttpServer recBackend;
	private static Vbank vbank;

	@BeforeAll
	static void start() throws Exception {
		workspace = Files.createTempDirectory("vbank-fwd");
		Files.createDirectories(workspace.resolve("stubs"));
		proxy = tunnelProxy();
		SelfSignedCertificate serverCert = new SelfSignedCertificate("server.test");
		SelfSignedCertificate clientCert = new SelfSignedCertificate("client.test");
		// A PKCS12 store holding only the server's self-signed certificate, so the forwarding
		// client trusts the TLS server.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("server", serverCert.cert());
		Path trustStore = workspace.resolve("trust.p12");
		try (OutputStream out = Files.newOutputStream(trustStore)) {
			trusted.store(out, "changeit".toCharArray());
		}
		// The JVM's trust store, as a user gives it with -Djavax.net.ssl.trustStore
		System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
		// Set before Vbank is created below, so its TLS client is started with this trust store.
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		recBackend = echo();
		// The real backend URL carries the client certificate and key files as query parameters.
		// tls and tlsvia share it, and tlsvia reaches it through the CONNECT proxy.
		String tls = "https://127.0.0.1:" + port(tlsServer(serverCert)) + "?client-certificate=" + clientCert.certificate() + "&client-private-key="
				+ clientCert.privateKey();
		// web forwards under /base, and plain adds ?no-host-header. viahttp, viasocks and tlsvia
		// go through the tunnel proxy set with -bp, with a user and password. rec's server is kept
		// so it can be stopped later. ftp names an unknown scheme with no port. inj gets two
		// inject locators separated by ";".
		vbank = new Vbank("-w", workspace.toString(), "-r", "-b", "web=http:" + WEB, "-rb", "web=http://127.0.0.1:" + port(echo()) + "/base",
				"-b", "plain=http:" + PLAIN, "-rb", "plain=http://127.0.0.1:" + port(echo()) + "?no-host-header",
				"-b", "viahttp=http:" + VIA_HTTP, "-rb", "viahttp=http://127.0.0.1:" + port(echo()),
				"-bp", "viahttp=http://hu:hp@127.0.0.1:" + proxy.getLocalPort(),
				"-b", "viasocks=http:" + VIA_SOCKS, "-rb", "viasocks=http://127.0.0.1:" + port(echo()),
				"-bp", "viasocks=socks5://su:sp@127.0.0.1:" + proxy.getLocalPort(),
				"-b", "tls=http:" + TLS, "-rb", "tls=" + tls, "-b", "tlsvia=http:" + TLS_VIA, "-rb", "tlsvia=" + tls,
				"-bp", "tlsvia=http://hu:hp@127.0.0.1:" + proxy.getLocalPort(),
				"-b", "rec=http:" + REC, "-rb", "rec=http://127.0.0.1:" + port(recBackend), "-rb", "ftp=ftp://127.0.0.1",
				"-b", "inj=http:" + INJ, "-rb", "inj=http://127.0.0.1:" + port(echo()),
				"-isl", "inj=:body.path|p-[0-9]{4};:body.host|h-[0-9]{4}|(127.0.0.1:([0-9]+))");
	}

	@AfterAll
	static void stop() throws IOException {
		vbank.close();
		servers.forEach(server -> server.stop(0));
		proxy.close();
	}

	private static HttpResponse<String> get(int port, String path, String... headers) throws Exception {
		// A 10 s timeout makes a forward that hangs fail the test instead of blocking it.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).timeout(Duration.ofSeconds(10));
		if (headers.length > 0) {
			// headers takes name and value pairs, so the varargs must be of even length.
			request.headers(headers);
		}
		return Vbank.HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Opens a streaming API endpoint and returns its lines lazily; next blocks until the server
	 * sends one.
	 */
	private static Iterator<String> lines(String path) throws Exception {
		return Vbank.HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + vbank.apiPort + path)).build(), HttpResponse.BodyHandlers.ofLines())
				.body().iterator();
	}

	/**
	 * Reads lines until one contains the text; all lines read so far.
	 */
	private static List<String> until(Iterator<String> lines, List<String> read, String text) {
		// lines.next() blocks, so the preemptive timeout is what ends a wait for a line that never
		// comes.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			while (read.stream().noneMatch(line -> line.contains(text))) {
				read.add(lines.next());
			}
		});
		return read;
	}

	private static List<Path> files(String folder) throws IOException {
		Path path = workspace.resolve(folder);
		// A folder that does not exist yet counts as empty rather than throwing.
		if (!Files.isDirectory(path)) {
			return List.of();
		}
		try (Stream<Path> files = Files.list(path)) {
			return files.toList();
		}
	}

	/**
	 * The stubs written to the folder after the given count, waiting up to 5 s for one.
	 */
	private static List<Path> recorded(String folder, int before) throws Exception {
		// Polls every 100 ms, up to 50 times, while the count is still at or below before.
		for (int tries = 0; tries < 50 && files(folder).size() <= before; tries++) {
			Thread.sleep(100);
		}
		return files(folder);
	}

	@Test
	void forwardRewritesHostAndBackendUrls() throws Exception {
		HttpResponse<String> web = get(WEB, "/items/5?q=1");
		assertEquals(200, web.statusCode());
		String body = web.body();
		assertTrue(body.contains("\"path\":\"/base/items/5?q=1\"") && body.contains("\"host\":\"127.0.0.1:"), body);
		// The backend's own URLs, in the body and in Location, come back as URLs of WEB.
		assertTrue(body.contains("\"self\":\"http://127.0.0.1:" + WEB + "/x\""), body);
		assertEquals("http://127.0.0.1:" + WEB + "/next", web.headers().firstValue("Location").orElse(null));
		// With no-host-header, the Host the client sent to PLAIN reaches the backend.
		assertTrue(get(PLAIN, "/items/5").body().contains("\"host\":\"127.0.0.1:" + PLAIN + "\""));
	}

	/**
	 * A locator with a content regex keeps what an earlier locator wrote.
	 */
	@Test
	void everyInjectLocatorRewritesTheAnswer() throws Exception {
		String body = get(INJ, "/items/5").body();
		// Both echoed values are replaced: path by p- and four digits, and only the port of host
		// by h- and four digits.
		assertTrue(body.matches(".*\"path\":\"p-[0-9]{4}\".*\"host\":\"127.0.0.1:h-[0-9]{4}\".*"), body);
	}

	@Test
	void aRealBackendOfAnUnknownSchemeWithoutPortIsNotUsed() throws Exception {
		vbank.api("POST", "/api/namespaces", "{\"name\":\"ftp\"}");
		// The namespace ftp matches the -rb entry with no port; creating its backend still answers
		// 200.
		assertEquals(200, vbank.api("POST", "/api/namespaces/ftp/backends", "{\"name\":\"ftp\",\"type\":\"http\",\"port\":" + Vbank.freePort() + "}").statusCode());
	}

	@Test
	void answerUrlsTakeTheClientsHost() throws Exception {
		// WEB forwards directly and VIA_HTTP forwards through the CONNECT proxy; both must answer
		// with the client's Host.
		for (int port : new int[] { WEB, VIA_HTTP }) {
			StringBuilder answer = new StringBuilder();
			try (Socket socket = new Socket("127.0.0.1", port)) {
				socket.setSoTimeout(5000);
				// A raw socket is used because the JDK client does not let a request set its own
				// Host header.
				socket.getOutputStream().write(("GET /h HTTP/1.1\r\nHost: vbank.test:" + port + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				// Reads byte by byte up to the JSON body's closing brace, which is where the
				// echo's answer ends.
				for (int c; answer.indexOf("}") < 0 && (c = socket.getInputStream().read()) >= 0;) {
					answer.append((char) c);
				}
			}
			// Location and self take vbank.test and the port from the request's Host.
			assertTrue(answer.indexOf("Location: http://vbank.test:" + port + "/next") > 0 && answer.indexOf("\"self\":\"http://vbank.test:" + port + "/x\"") > 0,
					answer.toString());
		}
	}

	@Test
	void throughHttpAndSocks5Proxies() throws Exception {
		assertTrue(get(VIA_HTTP, "/a").body().contains("\"path\":\"/a\""));
		assertTrue(get(VIA_SOCKS, "/b").body().contains("\"path\":\"/b\""));
		// The first CONNECT head the proxy noted. Its Basic value carries the user and password
		// given with -bp, and the header name is checked in lower case as sent.
		String http = proxied.stream().filter(seen -> seen.startsWith("CONNECT")).findFirst().orElse("");
		assertTrue(http.startsWith("CONNECT 127.0.0.1:") && http.contains("proxy-authorization: Basic aHU6aHA="), http);
		// A SOCKS5 tunnel is noted as user, password and target.
		assertTrue(proxied.stream().anyMatch(seen -> seen.startsWith("socks5 su:sp 127.0.0.1:")), proxied.toString());
	}

	@Test
	void tlsBackendGetsTheClientCertificate() throws Exception {
		HttpResponse<String> response = get(TLS, "/who");
		assertEquals(200, response.statusCode());
		// The server answers with the subject of the client certificate it got, so the certificate
		// from the URL reached it, directly and through the proxy.
		assertEquals("CN=client.test", response.body());
		assertEquals("CN=client.test", get(TLS_VIA, "/who").body());
	}

	@Test
	void recordedStubsReplayWithTheRealBackendStopped() throws Exception {
		Iterator<String> events = lines("/api/default/events");
		Iterator<String> stream = lines("/api/default/record");
		// Recording into stubs/rec puts the file where stubs are loaded from, so it can answer
		// once the backend is gone.
		assertEquals(204, vbank.api("PUT", "/api/default/record?subdirectory=stubs/rec", null).statusCode());
		String answer = get(REC, "/items/7").body();
		Path stub = recorded("stubs/rec", 0).get(0);
		// The record stream announces each file with a "!!file:" line naming its path from the
		// workspace.
		assertTrue(until(stream, new ArrayList<>(), "!!file:").contains("!!file: stubs/rec/" + stub.getFileName()));
		List<String> read = until(events, new ArrayList<>(), "event: REC_STUB");
		// The line after the CHANGE_REC_FOLDER name is its data, with the session and the absolute
		// destination.
		String folder = read.get(read.indexOf("event: CHANGE_REC_FOLDER") + 1);
		assertTrue(folder.contains("\"session\":\"default\"") && folder.contains("\"dest\":\"" + workspace.resolve("stubs/rec") + "\""), folder);
		// With the real backend stopped, the same request must get the same answer from the
		// recorded stub.
		recBackend.stop(0);
		assertEquals(answer, replayed(REC, "/items/7"));
	}

	/**
	 * The answer once the stub watcher has loaded the recorded stub: till then, forwarding to the
	 * stopped backend closes the connection.
	 */
	private static String replayed(int port, String path) throws Exception {
		// Up to 50 tries 100 ms apart; an IOException means the forward reached the stopped
		// backend and the connection closed.
		for (int tries = 0; tries < 50; tries++) {
			try {
				return get(port, path).body();
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		// One last try outside the loop, so that its exception fails the test.
		return get(port, path).body();
	}

	@Test
	void recordSessionsAndMetadataWriteToTheirFolders() throws Exception {
		// The body is the new session's id, which is sent back as the vbank-session cookie.
		String session = vbank.api("POST", "/api/default/record/sessions?subdirectory=session", null).body();
		get(PLAIN, "/s", "Cookie", "vbank-session=" + session);
		assertEquals(1, recorded("session", 0).size());
		vbank.api("DELETE", "/api/default/record/sessions/" + session, null);
		// After the session is deleted, a vbank-folder tag in the metadata sends the next call
		// with the same cookie to meta, while session still holds its single file.
		vbank.api("POST", "/api/default/record-on-metadata", "{\"featureName\":\"F\",\"testName\":\"t\",\"tagName\":\"vbank-folder:meta\"}");
		get(PLAIN, "/m", "Cookie", "vbank-session=" + session);
		assertEquals(1, recorded("meta", 0).size());
		assertEquals(1, files("session").size());
		int before = files("record").size();
		// Recording with no subdirectory writes under record.
		assertEquals(204, vbank.api("PUT", "/api/default/record", null).statusCode());
		get(PLAIN, "/r");
		assertEquals(before + 1, recorded("record", before).size());
		// Waits for the recorder to close its files; a stub still open after 5 s fails the test.
		for (int tries = 0; tries < 50 && openStubs() > 0; tries++) {
			Thread.sleep(100);
		}
		assertEquals(0, openStubs());
	}

	/**
	 * How many of this process's open files are stubs in the workspace.
	 */
	private static long openStubs() throws IOException {
		// Linux only: each entry of /proc/self/fd is a link to the file a descriptor has open.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					Path target = Files.readSymbolicLink(fd);
					// toRealPath resolves links in the temporary folder's path, so it compares
					// like for like with link targets.
					return target.startsWith(workspace.toRealPath()) && target.toString().endsWith(".yml");
				} catch (IOException e) {
					// A descriptor closed between listing and reading throws here and is not
					// counted.
					return false;
				}
			}).count();
		}
	}

	@Test
	void recordStreamClientsComingAndGoingLeaveNoEmptyStub() throws Exception {
		assertEquals(204, vbank.api("PUT", "/api/default/record?subdirectory=churn", null).statusCode());
		AtomicBoolean done = new AtomicBoolean();
		// Three threads keep opening record stream clients until done is set.
		List<Thread> churn = Stream.generate(() -> new Thread(() -> {
			while (!done.get()) {
				try (Socket client = new Socket("127.0.0.1", vbank.apiPort)) {
					client.getOutputStream().write("GET /api/default/record HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					// Waits for the first byte and then closes: a client that leaves as soon as
					// the stream starts.
					client.getInputStream().read();
				} catch (IOException e) {
					// try again
				}
			}
		})).limit(3).toList();
		churn.forEach(Thread::start);
		// 60 calls, each of which must leave one non-empty stub in churn.
		for (int i = 0; i < 60; i++) {
			get(PLAIN, "/churn");
		}
		done.set(true);
		for (Thread thread : churn) {
			thread.join();
		}
		// Waits up to 5 s for all 60 files and for none of them to be empty.
		for (int tries = 0; tries < 50 && (files("churn").size() < 60 || files("churn").stream().anyMatch(file -> file.toFile().length() == 0)); tries++) {
			Thread.sleep(100);
		}
		assertEquals(60, files("churn").stream().filter(file -> file.toFile().length() > 0).count());
	}

	private static int port(HttpServer server) {
		return server.getAddress().getPort();
	}

	/**
	 * Answers with what it got and with URLs of itself, in the body and in a Location header.
	 */
	private static HttpServer echo() throws IOException {
		// Port 0 picks a free port; the Location header and the body both point back at this
		// server.
		return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), exchange -> {
			String self = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
			exchange.getResponseHeaders().add("Location", self + "/next");
			answer(exchange, "application/json", "{\"path\":\"" + exchange.getRequestURI() + "\",\"host\":\"" + exchange.getRequestHeaders().getFirst("Host")
					+ "\",\"self\":\"" + self + "/x\",\"key\":\"$.a\",\"$.k\":1}");
		});
	}

	/**
	 * Wants a client certificate and answers with its subject.
	 */
	private static HttpServer tlsServer(SelfSignedCertificate certificate) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		// The key and its certificate go into one store; the key manager is given the same
		// password.
		keys.setKeyEntry("server", certificate.key(), "pw".toCharArray(), new Certificate[] { certificate.cert() });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "pw".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Any client certificate is accepted, so the self-signed one passes; setNeedClientAuth
		// below still makes one required.
		context.init(keyManagers.getKeyManagers(), InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = context.getDefaultSSLParameters();
				// With needClientAuth, a handshake that brings no certificate fails.
				parameters.setNeedClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		// The peer principal's name is the client subject, CN=client.test in these tests.
		return serve(server, exchange -> answer(exchange, "text/plain", ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName()));
	}

	private static HttpServer serve(HttpServer server, HttpHandler handler) {
		server.createContext("/", handler);
		server.start();
		servers.add(server);
		return server;
	}

	private static void answer(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * An HTTP CONNECT and SOCKS5 (user and password) proxy on one port, told apart by the first
	 * byte; notes the CONNECT head or "socks5 user:password host:port" of each tunnel.
	 */
	private static ServerSocket tunnelProxy() throws IOException {
		// Bound to loopback only, with a backlog of 50.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!server.isClosed()) {
				Socket client = server.accept();
				daemon(() -> tunnel(client));
			}
		});
		return server;
	}

	private static void tunnel(Socket client) throws IOException {
		DataInputStream in = new DataInputStream(client.getInputStream());
		OutputStream out = client.getOutputStream();
		// The first byte tells the protocols apart: 5 is the SOCKS version, and anything else
		// starts an HTTP request line.
		int first = in.readUnsignedByte();
		String target;
		if (first == 5) {
			// Skips the offered auth methods and picks user-and-password auth.
			in.skipNBytes(in.readUnsignedByte());
			out.write(new byte[] { 5, 2 });
			// Skips the sub-negotiation version; the user and the password are each prefixed by
			// their length.
			in.readUnsignedByte();
			String user = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
			String password = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
			// Accepts the login without checking it; the test checks what was noted instead.
			out.write(new byte[] { 1, 0 });
			// Skips the version, command and reserved bytes. The address type then selects a
			// length-prefixed name (3), four bytes (1) or otherwise sixteen.
			in.skipNBytes(3);
			int type = in.readUnsignedByte();
			String host = type == 3 ? new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8)
					: InetAddress.getByAddress(in.readNBytes(type == 1 ? 4 : 16)).getHostAddress();
			target = host + ":" + in.readUnsignedShort();
			// A success reply with an all-zero bound address, after which the socket carries the
			// tunnel.
			out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
			proxied.add("socks5 " + user + ":" + password + " " + target);
		} else {
			StringBuilder head = new StringBuilder().append((char) first);
			// Reads the CONNECT head up to the blank line, one byte at a time, so no tunnel byte
			// is consumed.
			while (head.indexOf("\r\n\r\n") < 0) {
				head.append((char) in.readUnsignedByte());
			}
			// The request line's second word is the target, host:port.
			target = head.toString().split(" ")[1];
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			proxied.add(head.toString());
		}
		// Splits at the last colon, so the host part can itself hold colons.
		Socket backend = new Socket(target.substring(0, target.lastIndexOf(':')), Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)));
		// Backend to client runs on its own thread and client to backend on this one. When its
		// source ends, each direction closes the socket of the other side.
		daemon(() -> pipe(backend.getInputStream(), out, client));
		pipe(in, backend.getOutputStream(), backend);
	}

	private static void pipe(InputStream from, OutputStream to, Socket closing) throws IOException {
		// The socket is closed when the source ends or fails.
		try (closing) {
			from.transferTo(to);
		}
	}

	/**
	 * Like Runnable, but it may throw, so socket work can be passed to daemon.
	 */
	private interface Work {
		void run() throws Exception;
	}

	private static void daemon(Work work) {
		Thread thread = new Thread(() -> {
			try {
				work.run();
			} catch (Exception e) {
				// the connection or the proxy closed
			}
		});
		// Daemon threads do not keep the JVM alive once the tests end.
		thread.setDaemon(true);
		thread.start();
	}

}

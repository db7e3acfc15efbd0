/*
 * Starts one program with an http backend, a one-port range for backends created without a port,
 * and options that locate and inject session values. The tests drive the program's management API
 * to create namespaces and backends, switch stub folders by name or by test metadata, open and
 * delete cookie-based sessions, and read event streams and operation counts, then check the effect
 * with plain HTTP requests to the backend ports. The folder switches change which folder answers
 * default /accounts/1 requests, so tests that change folders restore the stubs folder before
 * checking the answer from it. The last test starts a separate verbose process to read its log.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Namespaces, backends, stub folders, sessions, events and operations over http backends.
 */
class NamespacesAndSessionsTest {

	private static final int WEB = Vbank.freePort();
	/**
	 * A range of one port: the first backend created without a port must get exactly this one.
	 */
	private static final int RANGE = Vbank.freePort();

	private static Path workspace;
	private static Vbank vbank;

	@BeforeAll
	static void start() throws Exception {
		workspace = Vbank.workspace();
		// -sl reads a session from the x-token header; -isl lists the body fields whose values are
		// generated and bound to the session, as the token and note patterns the session tests
		// check show.
		vbank = new Vbank("-w", workspace.toString(), "-b", "web=http:" + WEB, "-pr", RANGE + "-" + RANGE,
				"-sl", "web=$.headers['x-token']", "-isl", "web=:body.token|tok-[0-9]{6};:body.note|n-[0-9]{4}|(id=([a-z0-9]+))");
	}

	@AfterAll
	static void stop() {
		vbank.close();
	}

	private static HttpResponse<String> get(int port, String path, String... headers) throws Exception {
		// Ten seconds per request, so a backend that never answers fails the test instead of
		// blocking it.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).timeout(Duration.ofSeconds(10));
		if (headers.length > 0) {
			request.headers(headers);
		}
		// All requests share the Vbank.HTTP client.
		return Vbank.HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String account(String... headers) throws Exception {
		return get(WEB, "/accounts/1", headers).body();
	}

	private static void assertClosed(int port) {
		// Connecting must be refused, which shows the backend's port is no longer listening.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
	}

	@Test
	void namespaceWithBackendsAnswersItsStubs() throws Exception {
		int port = Vbank.freePort();
		// The backend listens on its own free port as soon as the namespace exists.
		String created = vbank.api("POST", "/api/namespaces", "{\"name\":\"x\",\"backends\":{\"b\":{\"type\":\"http\",\"port\":" + port + "}}}").body();
		assertTrue(created.contains("\"namespace\":\"x\""), created);
		assertTrue(vbank.api("GET", "/api/namespaces/x/backends", null).body().contains("\"name\":\"b\""));
		// The new backend must not appear in the default namespace.
		assertTrue(!vbank.api("GET", "/api/namespaces/default/backends", null).body().contains("\"name\":\"b\""));
		vbank.api("POST", "/api/x/backends/b/stubs", "{\"when\":{\"method\":\"GET\",\"path\":\"/hi\"},\"then\":[{\"return\":{\"hi\":\"x\"}}]}");
		assertEquals("{\"hi\":\"x\"}", get(port, "/hi").body());
		// an update in a namespace without data finds nothing to update
		vbank.api("POST", "/api/x/backends/b/stubs", "{\"when\":{\"method\":\"GET\",\"path\":\"/up\"},\"then\":[{\"update\":\"$storage.none\",\"where\":\"id == 1\",\"increment\":{\"n\":1}},{\"return\":{\"up\":1}}]}");
		assertEquals("{\"up\":1}", get(port, "/up").body());
		// Deleting the namespace must also close the ports of its backends.
		vbank.api("DELETE", "/api/namespaces/x", null);
		assertClosed(port);
	}

	@Test
	void backendsApiOpensAndClosesPorts() throws Exception {
		vbank.api("POST", "/api/namespaces", "{\"name\":\"y\"}");
		// No port is given, so it comes from the -pr range.
		String created = vbank.api("POST", "/api/namespaces/y/backends", "{\"name\":\"b2\",\"type\":\"http\"}").body();
		assertTrue(created.contains("\"port\":" + RANGE), created);
		assertTrue(vbank.api("GET", "/api/namespaces/y/backends", null).body().contains("\"name\":\"b2\""));
		assertTrue(vbank.api("GET", "/api/namespaces/y/backends/b2", null).body().contains("\"port\":" + RANGE));
		// A 404 means the port answers but has no stub for this path.
		assertEquals(404, get(RANGE, "/nothing").statusCode());
		vbank.api("DELETE", "/api/namespaces/y/backends/b2", null);
		assertEquals(404, vbank.api("GET", "/api/namespaces/y/backends/b2", null).statusCode());
		// Deleting the backend frees the range port again.
		assertClosed(RANGE);
	}

	@Test
	void stubFolders() throws Exception {
		// Selects folder s1, whose stub answers folder s1.
		vbank.api("PUT", "/api/default/stubs?subdirectory=s1", null);
		assertEquals("{\"folder\":\"s1\"}", account());
		// The vbank-folder tag names the folder to use, here meta.
		vbank.api("POST", "/api/default/stubs-on-metadata", "{\"featureName\":\"F\",\"testName\":\"t\",\"tagName\":\"vbank-folder:meta\"}");
		assertEquals("{\"folder\":\"meta\"}", account());
		// the folder name without replacement characters: "Login OK" gives "Loginok-" and its hash
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("Login OK".getBytes(StandardCharsets.UTF_8)));
		Files.createDirectories(workspace.resolve("Loginok-" + hash));
		Files.writeString(workspace.resolve("Loginok-" + hash + "/a.yml"), "when: {backend: web, method: GET, path: \"/accounts/{id}\"}\nthen:\n  - return: {folder: compact}\n");
		vbank.api("POST", "/api/default/stubs-on-metadata", "{\"featureName\":\"F\",\"testName\":\"Login OK\"}");
		assertEquals("{\"folder\":\"compact\"}", account());
		// Going back to s1 first shows that the next call, which has only a test name, switches
		// the folder again.
		vbank.api("PUT", "/api/default/stubs?subdirectory=s1", null);
		vbank.api("POST", "/api/default/stubs-on-metadata", "{\"testName\":\"Login OK\"}");
		assertEquals("{\"folder\":\"compact\"}", account());
		// Restores the stubs folder, whose default answer is Ann.
		vbank.api("PUT", "/api/default/stubs?subdirectory=stubs", null);
		assertEquals("{\"id\":\"1\",\"name\":\"Ann\"}", account());
	}

	@Test
	void stubSessions() throws Exception {
		// The response body is the new session id.
		String session = vbank.api("POST", "/api/default/stubs/sessions?subdirectory=s2", null).body();
		HttpResponse<String> inSession = get(WEB, "/accounts/1", "Cookie", "vbank-session=" + session);
		assertEquals("{\"folder\":\"s2\"}", inSession.body());
		// The backend returns the session cookie on each response it answers inside the session.
		assertEquals("vbank-session=" + session, inSession.headers().firstValue("Set-Cookie").orElse(null));
		// Without the cookie, the request still gets the namespace's current folder.
		assertEquals("{\"id\":\"1\",\"name\":\"Ann\"}", account());
		String metadataSession = vbank.api("POST", "/api/default/stubs-on-metadata/sessions", "{\"featureName\":\"F\",\"testName\":\"t\",\"tagName\":\"vbank-folder:meta\"}").body();
		assertEquals("{\"folder\":\"meta\"}", account("Cookie", "vbank-session=" + metadataSession));
		vbank.api("DELETE", "/api/default/stubs/sessions/" + session, null);
		// Once the session is deleted, its cookie is ignored and the default folder answers.
		assertEquals("{\"id\":\"1\",\"name\":\"Ann\"}", account("Cookie", "vbank-session=" + session));
		vbank.api("DELETE", "/api/default/stubs/sessions/" + metadataSession, null);
		// An unknown namespace gives 404 instead of a session.
		assertEquals(404, vbank.api("POST", "/api/nope/stubs/sessions?subdirectory=s2", null).statusCode());
	}

	@Test
	void sessionLocatorsFindAndInjectSessions() throws Exception {
		String session = vbank.api("POST", "/api/default/stubs/sessions?subdirectory=s2", null).body();
		String token = get(WEB, "/login", "Cookie", "vbank-session=" + session).body();
		assertTrue(token.matches("\\{\"token\":\"tok-[0-9]{6}\"}"), token);
		// The prefix {"token":" is 10 characters and tok- plus six digits another 10, so
		// characters 10 to 20 are the token.
		String injected = token.substring(10, 20);
		// Through the -sl locator, the header alone leads to the session that generated the token.
		assertEquals("{\"folder\":\"s2\"}", account("X-Token", injected));
		// A token no session knows falls back to the default folder.
		assertEquals("{\"id\":\"1\",\"name\":\"Ann\"}", account("X-Token", "tok-unknown"));
		assertEquals("{\"token\":null}", get(WEB, "/nulltoken", "Cookie", "vbank-session=" + session).body());
		vbank.api("DELETE", "/api/default/stubs/sessions/" + session, null);
	}

	@Test
	void sessionCookieAmongOthersAndInjectedIntoEveryAnswer() throws Exception {
		String session = vbank.api("POST", "/api/default/stubs/sessions?subdirectory=s2", null).body();
		// The session cookie is found even after another cookie in the same header.
		HttpResponse<String> welcome = get(WEB, "/welcome", "Cookie", "theme=dark; vbank-session=" + session);
		assertEquals("yes", welcome.headers().firstValue("X-Welcome").orElse(null));
		assertEquals("vbank-session=" + session, welcome.headers().firstValue("Set-Cookie").orElse(null));
		// Both -isl fields are injected; the note keeps the id= wrapper from its third part around
		// the generated value.
		assertTrue(welcome.body().matches("\\{\"token\":\"tok-[0-9]{6}\",\"note\":\"id=n-[0-9]{4}\"}"), welcome.body());
		vbank.api("DELETE", "/api/default/stubs/sessions/" + session, null);
	}

	@Test
	void eventsOfARequestAndOfAFolderChange() throws Exception {
		HttpResponse<Stream<String>> stream = Vbank.HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + vbank.apiPort + "/api/default/events")).build(),
				HttpResponse.BodyHandlers.ofLines());
		Iterator<String> lines = stream.body().iterator();
		// the stream is attached on another event loop after its headers are sent
		Thread.sleep(1000);
		account();
		List<String> events = new ArrayList<>();
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			// Reads lines until the request's last event; all of this runs under the 10-second
			// limit.
			while (!events.contains("event: END_REQUEST")) {
				events.add(lines.next());
			}
			vbank.api("PUT", "/api/default/stubs?subdirectory=stubs", null);
			while (!events.contains("event: CHANGE_STUB_FOLDER")) {
				events.add(lines.next());
			}
			// One more line, the data line of CHANGE_STUB_FOLDER, which the last assertion checks.
			events.add(lines.next());
		});
		stream.body().close();
		// Only event names are kept, and span events are left out, so the order of the five
		// request and folder events can be compared exactly.
		List<String> names = events.stream().filter(line -> line.startsWith("event: ")).filter(line -> !line.contains("SPAN")).toList();
		assertEquals(List.of("event: START_REQUEST", "event: REQUEST", "event: RESPONSE", "event: END_REQUEST", "event: CHANGE_STUB_FOLDER"), names);
		// Each data line follows its event line.
		String start = events.get(events.indexOf("event: START_REQUEST") + 1);
		assertTrue(start.contains("\"remote\":\"/127.0.0.1:") && start.contains("\"id\":\"") && start.contains("\"data\":{\"type\":\"http\",\"method\":\"GET\",\"path\":\"/accounts/1\"}"), start);
		String response = events.get(events.indexOf("event: RESPONSE") + 1);
		assertTrue(response.contains("\"session\":\"default\"") && response.contains("\"body\":{\"id\":\"1\",\"name\":\"Ann\"}") && response.contains("\"source\":\"stub\""), response);
		assertTrue(events.get(events.size() - 1).contains("\"dest\":\"" + workspace.resolve("stubs") + "\""), events.get(events.size() - 1));
	}

	@Test
	void operationsCountRequests() throws Exception {
		get(WEB, "/accounts/counted");
		get(WEB, "/accounts/counted");
		// Two identical requests must be counted as one operation with a count of 2.
		String operations = vbank.api("GET", "/api/namespaces/default/backends/web/operations", null).body();
		assertTrue(operations.contains("{\"method\":\"GET\",\"path\":\"/accounts/counted\",\"count\":2}"), operations);
	}

	@Test
	void verboseLogsBackendTraffic() throws Exception {
		File log = File.createTempFile("vbank", ".log");
		int port = Vbank.freePort();
		// A separate verbose process, so its output can be read from the log file.
		Process process = Vbank.process(Vbank.freePort(), log, "-v", "-w", workspace.toString(), "-b", "web=http:" + port);
		try {
			get(port, "/accounts/1");
			// Waiting for the process to exit means its log has stopped growing before it is read.
			process.destroy();
			process.waitFor();
			String output = Files.readString(log.toPath());
			assertTrue(output.contains("LoggingHandler") && output.contains("READ:") && output.contains("|GET /accounts/1 "), output);
		} finally {
			// Also ends the process if the request or an assertion failed first.
			process.destroyForcibly();
		}
	}

}

/*
 * Exercises vBank's REST API against one program that BeforeAll starts, AfterAll closes and every
 * test shares. Option handling is checked by calling VbankApplication.start in this JVM, and
 * SIGTERM handling in a process of its own. Tests that need a namespace create one under their own
 * name first, and then use the api helper to send requests and read status and body.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rensatec.arch.qe.vbank.application.InitializationException;
import com.rensatec.arch.qe.vbank.application.VbankApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST API that needs no backend, through the started program.
 */
class RestApiTest {

	private static Vbank vbank;

	@BeforeAll
	static void start() {
		vbank = new Vbank();
	}

	@AfterAll
	static void stop() {
		vbank.close();
	}

	@Test
	void helpListsTheOptions() {
		// System.out is swapped to catch the help text and restored in finally, even if start
		// throws, so later output is not lost.
		PrintStream out = System.out;
		ByteArrayOutputStream help = new ByteArrayOutputStream();
		System.setOut(new PrintStream(help, true, StandardCharsets.UTF_8));
		try {
			// For --help, start returns null: the text is printed and no application is built.
			assertNull(VbankApplication.start(new VbankBoot(), "--help"));
		} finally {
			System.setOut(out);
		}
		String text = help.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("--backend") && text.contains("--workspace") && text.contains("--api-port"), text);
	}

	@Test
	void badOptionsAreRefusedBeforeStart() {
		// Both bad options must fail with InitializationException; nothing is started.
		assertThrows(InitializationException.class, () -> VbankApplication.start(new VbankBoot(), "-pr", "20000"));
		assertThrows(InitializationException.class, () -> VbankApplication.start(new VbankBoot(), "-bp", "web=ftp://proxy:21"));
	}

	@Test
	void startsAndStopsOnSigterm() throws Exception {
		// Process.destroy asks for normal termination. An exit code of 0 within 30 s shows that
		// the program stops on that signal, and destroyForcibly in finally kills it if it did not.
		Process process = Vbank.process(Vbank.freePort(), File.createTempFile("vbank", ".log"));
		try {
			process.destroy();
			assertTrue(process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
		} finally {
			process.destroyForcibly();
		}
	}

	@Test
	void namespaces() throws Exception {
		// Creating a namespace returns it with an empty backends map, while GET by name returns
		// only the name. Deleting answers 204 with an empty body, and afterwards the name is 404.
		assertEquals("{\"name\":\"ns1\",\"backends\":{}}", vbank.api("POST", "/api/namespaces", "{\"name\":\"ns1\"}").body());
		assertTrue(vbank.api("GET", "/api/namespaces", null).body().contains("\"ns1\""));
		assertEquals("ns1", vbank.api("GET", "/api/namespaces/ns1", null).body());
		assertEquals(404, vbank.api("GET", "/api/namespaces/nope", null).statusCode());
		HttpResponse<String> deleted = vbank.api("DELETE", "/api/namespaces/ns1", null);
		assertEquals(204, deleted.statusCode());
		assertEquals("", deleted.body());
		assertEquals(404, vbank.api("GET", "/api/namespaces/ns1", null).statusCode());
	}

	@Test
	void sessions() throws Exception {
		vbank.api("POST", "/api/namespaces", "{\"name\":\"sessions\"}");
		// A key posted to session s1 answers OK, and listing the namespace's sessions maps each
		// session to its keys.
		assertEquals("OK", vbank.api("POST", "/api/sessions/sessions/s1/keys", "k1").body());
		assertEquals("{\"s1\":[\"k1\"]}", vbank.api("GET", "/api/sessions/sessions", null).body());
	}

	@Test
	void data() throws Exception {
		vbank.api("POST", "/api/namespaces", "{\"name\":\"data\"}");
		// A post may carry an array or a single object, and entries with no owner or a null owner
		// are taken too. The owner=bob filter must then return ids 2 and 3 and not ann's entry.
		vbank.api("POST", "/api/data/storage/accounts", "[{\"id\":1,\"owner\":\"ann\"},{\"id\":2,\"owner\":\"bob\"}]");
		vbank.api("POST", "/api/data/storage/accounts", "{\"id\":3,\"owner\":\"bob\"}");
		vbank.api("POST", "/api/data/storage/accounts", "[{\"id\":4},{\"id\":5,\"owner\":null}]");
		String bobs = vbank.api("GET", "/api/data/storage/accounts?owner=bob", null).body();
		assertTrue(bobs.contains("\"id\":2") && bobs.contains("\"id\":3") && !bobs.contains("ann"), bobs);
		String all = vbank.api("GET", "/api/data/storage/accounts", null).body();
		assertTrue(all.contains("ann") && all.contains("\"id\":3"), all);
		// An unknown collection gives an empty array, while an unknown first path segment gives
		// 404.
		assertEquals("[]", vbank.api("GET", "/api/data/storage/nothing", null).body());
		assertEquals(404, vbank.api("GET", "/api/nope/storage/accounts?owner=bob", null).statusCode());
	}

	@Test
	void backendsWithoutBackend() throws Exception {
		vbank.api("POST", "/api/namespaces", "{\"name\":\"backends\"}");
		// A new namespace lists no backends; a missing backend or namespace is 404 for GET, POST
		// and DELETE alike.
		assertEquals("[]", vbank.api("GET", "/api/namespaces/backends/backends", null).body());
		assertEquals(404, vbank.api("GET", "/api/namespaces/backends/backends/nope", null).statusCode());
		assertEquals(404, vbank.api("POST", "/api/namespaces/nope/backends", "{\"name\":\"b\",\"type\":\"http\"}").statusCode());
		assertEquals(404, vbank.api("DELETE", "/api/namespaces/backends/backends/nope", null).statusCode());
	}

	@Test
	void eventsStreamStaysOpen() throws Exception {
		vbank.api("POST", "/api/namespaces", "{\"name\":\"events\"}");
		// ofInputStream returns once the headers arrive, so the test can check the type without
		// reading the body to its end.
		HttpResponse<InputStream> events = Vbank.HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + vbank.apiPort + "/api/events/events")).build(),
				HttpResponse.BodyHandlers.ofInputStream());
		assertEquals("text/event-stream", events.headers().firstValue("content-type").orElse(null));
		Thread.sleep(300);
		// After 300 ms nothing is available and the stream is not closed: no event is sent and the
		// connection stays open until the body is closed.
		assertEquals(0, events.body().available());
		events.body().close();
	}

}

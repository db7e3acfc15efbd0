/*
 * Tests http backends of a single program shared by all tests. The backends are web for plain
 * stubs and data, tls, cors with preflight handling, and closing, which closes after each reply.
 * Requests go through the Java HttpClient via web(), or as raw HTTP text via Vbank.raw when the
 * test must see the connection close. Stubs added through vbank.api or through files in the
 * workspace stay in the shared program for later tests, so each test uses paths of its own. File
 * changes are picked up asynchronously, so await() polls until a condition holds.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.Predicate;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * http backends answering from the stubs and data of a workspace, through the started program.
 */
class HttpStubsTest {

	private static final int WEB = Vbank.freePort();
	private static final int TLS = Vbank.freePort();
	private static final int CORS = Vbank.freePort();
	private static final int CLOSING = Vbank.freePort();

	private static Path workspace;
	private static Vbank vbank;

	@BeforeAll
	static void start() throws Exception {
		workspace = Vbank.workspace();
		// -bo closing=CLOSE makes only the closing backend close after each reply, and -cors cors
		// enables preflight answers only on the cors backend.
		vbank = new Vbank("-w", workspace.toString(), "-b", "web=http:" + WEB, "-b", "tls=http:" + TLS + ":true",
				"-b", "cors=http:" + CORS, "-b", "closing=http:" + CLOSING, "-bo", "closing=CLOSE", "-cors", "cors");
	}

	@AfterAll
	static void stop() {
		vbank.close();
	}

	/**
	 * headers are given as name, value pairs. A null body sends no body, which GET requests need.
	 * Each request times out after 10 seconds.
	 */
	private static HttpResponse<String> web(String method, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + WEB + path)).timeout(Duration.ofSeconds(10))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return Vbank.HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Polls up to 100 extra times with 100 ms between tries, about 10 seconds plus request time.
	 * The final assert reports the last status and body when the condition never held.
	 */
	private static void await(String path, Predicate<HttpResponse<String>> condition) throws Exception {
		HttpResponse<String> response = web("GET", path, null);
		for (int tries = 0; tries < 100 && !condition.test(response); tries++) {
			Thread.sleep(100);
			response = web("GET", path, null);
		}
		assertTrue(condition.test(response), response.statusCode() + " " + response.body());
	}

	@Test
	void workspaceStubAnswers() throws Exception {
		HttpResponse<String> response = web("GET", "/accounts/7", null);
		assertEquals(200, response.statusCode());
		// The X-Account header carries the path id 7, so the stub takes it from the path.
		assertEquals("7", response.headers().firstValue("X-Account").orElse(null));
		assertEquals("{\"id\":\"7\",\"name\":\"Ann\"}", response.body());
	}

	@Test
	void matchOnHeadersQueryAndBody() throws Exception {
		// The stub needs the header X-Api-Key k-1, the query channel=mobile and a body with
		// amount. Each of the next three requests changes exactly one of these and gets 404.
		assertEquals("{\"status\":\"ACCEPTED\",\"amount\":5}",
				web("POST", "/payments?channel=mobile", "{\"amount\":5}", "X-Api-Key", "k-1", "Content-Type", "application/json").body());
		assertEquals(404, web("POST", "/payments?channel=mobile", "{\"amount\":5}", "X-Api-Key", "nope", "Content-Type", "application/json").statusCode());
		assertEquals(404, web("POST", "/payments?channel=web", "{\"amount\":5}", "X-Api-Key", "k-1", "Content-Type", "application/json").statusCode());
		assertEquals(404, web("POST", "/payments?channel=mobile", "{\"other\":5}", "X-Api-Key", "k-1", "Content-Type", "application/json").statusCode());
		// a body that its content type cannot read closes the connection
		assertEquals("[closed]", Vbank.raw(WEB, "POST /payments HTTP/1.1\r\nHost: x\r\nContent-Type: application/json\r\nContent-Length: 4\r\n\r\n{bad"));
	}

	@Test
	void sequenceAmongMatchingStubs() throws Exception {
		// Three equal requests answer PENDING, SHIPPED, then PENDING again, so the sequence starts
		// over after its last answer.
		assertTrue(web("GET", "/orders/1/status", null).body().contains("PENDING"));
		assertTrue(web("GET", "/orders/1/status", null).body().contains("SHIPPED"));
		assertTrue(web("GET", "/orders/1/status", null).body().contains("PENDING"));
	}

	@Test
	void variablesDelayAndClose() throws Exception {
		long start = System.nanoTime();
		// Raw text is used so that the closed connection shows in the answer.
		String answer = Vbank.raw(WEB, "GET /slow/42 HTTP/1.1\r\nHost: x\r\n\r\n");
		// The stub delays its reply: 300_000_000 ns is 300 ms, and the answer carries path value
		// 42 before the connection closes.
		assertTrue(System.nanoTime() - start >= 300_000_000L);
		assertTrue(answer.endsWith("{\"id\":\"42\"}[closed]"), answer);
	}

	@Test
	void xmlWhenTheClientAcceptsIt() throws Exception {
		// Because the client accepts XML, the same return map is sent as XML with an XML content
		// type.
		HttpResponse<String> response = web("GET", "/profile", null, "Accept", "application/xml");
		assertEquals("application/xml", response.headers().firstValue("Content-Type").orElse(null));
		assertEquals("<profile><name>Ann</name></profile>", response.body());
		// a key that is no XML name closes the connection
		vbank.api("POST", "/api/default/backends/web/stubs", "{\"when\":{\"method\":\"GET\",\"path\":\"/ranking\"},\"then\":[{\"return\":{\"1st\":\"Ann\"}}]}");
		assertEquals("[closed]", Vbank.raw(WEB, "GET /ranking HTTP/1.1\r\nHost: x\r\nAccept: application/xml\r\n\r\n"));
	}

	@Test
	void dataFindFindOneAndUpdate() throws Exception {
		// Stored data gives ann two accounts, ES01 and ES02, while ES03 belongs to bob with
		// balance 7. The deposit of 3 updates the stored record, so the next read shows 10.
		String anns = web("GET", "/customers/ann/accounts", null).body();
		assertTrue(anns.contains("\"count\":2") && anns.contains("{\"iban\":\"ES01\"}") && anns.contains("{\"iban\":\"ES02\"}") && !anns.contains("ES03"), anns);
		assertEquals("{\"owner\":\"bob\",\"balance\":7}", web("GET", "/iban/ES03", null).body());
		web("POST", "/iban/ES03/deposit", "{\"amount\":3}", "Content-Type", "application/json");
		assertEquals("{\"owner\":\"bob\",\"balance\":10}", web("GET", "/iban/ES03", null).body());
	}

	@Test
	void bindingsAndNotEqualCriteria() throws Exception {
		// $extract applies the regex ([0-9]+) to ab123 and gives 123. The test expects
		// "$nope.$input.path.x" to become ab123, and the duplicate tags to be kept as they are.
		vbank.api("POST", "/api/default/backends/web/stubs", "{\"when\":{\"method\":\"GET\",\"path\":\"/bindings/{x}\"},\"then\":[{\"return\":"
				+ "{\"digits\":\"$extract($input.path.x,([0-9]+))\",\"aliased\":\"$nope.$input.path.x\",\"tags\":[\"a\",\"a\"]}}]}");
		assertEquals("{\"digits\":\"123\",\"aliased\":\"ab123\",\"tags\":[\"a\",\"a\"]}", web("GET", "/bindings/ab123", null).body());
		// The find keeps accounts whose owner is not ann, and $paging.count counts them, giving 1
		// with this data.
		vbank.api("POST", "/api/default/backends/web/stubs", "{\"when\":{\"method\":\"GET\",\"path\":\"/not-of/{owner}\"},"
				+ "\"then\":[{\"find\":\"$storage.accounts\",\"where\":\"owner != $input.path.owner\"},{\"return\":{\"count\":\"$paging.count\"}}]}");
		assertEquals("{\"count\":1}", web("GET", "/not-of/ann", null).body());
	}

	@Test
	void stubFilesReloadWithoutRestart() throws Exception {
		Path file = workspace.resolve("stubs/reload.yml");
		Files.writeString(file, "when: {backend: web, method: GET, path: /reload}\nthen:\n  - return: {version: 1}\n");
		// Every wait uses await, because the file watcher reloads stubs some time after a write.
		await("/reload", response -> response.body().equals("{\"version\":1}"));
		Files.writeString(file, "when: {backend: web, method: GET, path: /reload}\nthen:\n  - return: {version: 2}\n");
		await("/reload", response -> response.body().equals("{\"version\":2}"));
		// replaced by rename, as editors save: the file's earlier stubs go
		Path saved = workspace.resolve("reload.tmp");
		Files.writeString(saved, "when: {backend: web, method: GET, path: /renamed}\nthen:\n  - return: {version: 3}\n");
		// An atomic move that replaces the file drops the old /reload stub and loads /renamed, as
		// if an editor had saved it.
		Files.move(saved, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		await("/renamed", response -> response.body().equals("{\"version\":3}"));
		assertEquals(404, web("GET", "/reload", null).statusCode());
		// Deleting the file removes its stubs, so /renamed goes back to 404.
		Files.delete(file);
		await("/renamed", response -> response.statusCode() == 404);
		// a file whose second document is broken keeps none of its stubs
		Path broken = workspace.resolve("stubs/broken.yml");
		Files.writeString(broken, "when: {backend: web, method: GET, path: /partial}\nthen:\n  - return: {ok: 1}\n---\nwhen: [\n");
		// The pause gives the watcher time to see the broken version before the fix is written.
		Thread.sleep(1000);
		Files.writeString(broken, "when: {backend: web, method: GET, path: /fixed}\nthen:\n  - return: {ok: 2}\n");
		await("/fixed", response -> response.statusCode() == 200);
		assertEquals(404, web("GET", "/partial", null).statusCode());
	}

	@Test
	void stubApiAddsAndRemovesStubs() throws Exception {
		// The response body carries the new stub's id, which the regex extracts for the delete.
		// ':status' sets the code to 202 and is left out of the body.
		String created = vbank.api("POST", "/api/default/backends/web/stubs",
				"{\"when\":{\"method\":\"GET\",\"path\":\"/posted/{x}\"},\"then\":[{\"return\":{\":status\":202,\"x\":\"$input.path.x\"}}]}").body();
		String id = created.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
		HttpResponse<String> response = web("GET", "/posted/a", null);
		assertEquals(202, response.statusCode());
		assertEquals("{\"x\":\"a\"}", response.body());
		vbank.api("DELETE", "/api/default/backends/web/stubs/" + id, null);
		assertEquals(404, web("GET", "/posted/a", null).statusCode());
		// Posting a stub for an unknown backend answers 404.
		assertEquals(404, vbank.api("POST", "/api/default/backends/nope/stubs", "{\"when\":{\"method\":\"GET\",\"path\":\"/x\"},\"then\":[]}").statusCode());
	}

	@Test
	void closeOptionClosesAfterEachReply() throws Exception {
		// Only the closing backend adds [closed]; web keeps the connection open, so its raw answer
		// ends with the JSON body.
		assertTrue(Vbank.raw(CLOSING, "GET /hello HTTP/1.1\r\nHost: x\r\n\r\n").endsWith("{\"hello\":\"closing\"}[closed]"));
		assertTrue(Vbank.raw(WEB, "GET /accounts/1 HTTP/1.1\r\nHost: x\r\n\r\n").endsWith("}"));
	}

	@Test
	void corsPreflight() throws Exception {
		// A preflight sends Origin and Access-Control-Request-Method. The answer allows any origin
		// and lists POST.
		HttpResponse<String> response = Vbank.HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + CORS + "/any"))
				.method("OPTIONS", HttpRequest.BodyPublishers.noBody())
				.header("Origin", "http://app.test").header("Access-Control-Request-Method", "POST").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("*", response.headers().firstValue("access-control-allow-origin").orElse(null));
		assertTrue(response.headers().firstValue("access-control-allow-methods").orElse("").contains("POST"));
	}

	@Test
	void tlsWithSelfSignedCertificate() throws Exception {
		// TRUST_ALL's socket factory accepts the backend's self-signed certificate, and Vbank.raw
		// then speaks HTTP over that TLS socket.
		assertTrue(Vbank.raw(Vbank.TRUST_ALL.getSocketFactory().createSocket("127.0.0.1", TLS), "GET /hello HTTP/1.1\r\nHost: x\r\n\r\n")
				.endsWith("{\"hello\":\"tls\"}"));
	}

}

/*
 * End-to-end tests of an agent backend. A Vbank runs backend ag of type agent, with stubs written
 * to a temporary workspace and recording on. The nested Agent speaks HTTP/1.1 by hand on one
 * socket. It first posts a start for a class and method, which answers with a request id, and then
 * posts a request with that id. A stubbed call answers 200 with the stub's return value. An
 * unstubbed one answers 204; the agent then posts the real result as a response, and the call is
 * streamed as events and written as a stub file.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An agent backend asked over HTTP/JSON, on one connection, whether a Java call is stubbed.
 */
class AgentBackendTest {

	/**
	 * Taken once at class load, before start runs, so the Vbank binding and every Agent socket use
	 * the same port.
	 */
	private static final int AG = Vbank.freePort();

	private static Path workspace;
	private static Vbank vbank;

	@BeforeAll
	static void start() throws Exception {
		workspace = Files.createTempDirectory("vbank-agent");
		Files.createDirectories(workspace.resolve("stubs"));
		// find always answers {name: x}. multi has two stubs, sequence 1 and 2, so its calls
		// alternate one and two. Other methods of com.acme.Svc, such as save and findAll, have no
		// stub.
		Files.writeString(workspace.resolve("stubs/agent.yml"),
				"when: {backend: ag, class: com.acme.Svc, method: find}\nthen: [{return: {name: x}}]\n---\n"
						+ "when: {backend: ag, class: com.acme.Svc, method: multi, sequence: 1}\nthen: [{return: one}]\n---\n"
						+ "when: {backend: ag, class: com.acme.Svc, method: multi, sequence: 2}\nthen: [{return: two}]\n");
		// Backend ag listens on AG as an agent; with -r, the unstubbed call is written under the
		// record folder, as the second test expects.
		vbank = new Vbank("-w", workspace.toString(), "-b", "ag=agent:" + AG, "-r");
	}

	@AfterAll
	static void stop() {
		vbank.close();
	}

	/**
	 * An agent's connection: each post answers "status body".
	 */
	private static final class Agent implements AutoCloseable {

		private final Socket socket = new Socket("127.0.0.1", AG);
		private final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

		Agent() throws Exception {
			// A 5 s read timeout makes a missing answer fail with an exception rather than hang.
			socket.setSoTimeout(5000);
		}

		String post(String json) throws Exception {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			socket.getOutputStream().write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/json\r\nContent-Length: "
					+ body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			socket.getOutputStream().write(body);
			// The status code is the status line's second word, e.g. 204 from "HTTP/1.1 204 No
			// Content".
			String status = in.readLine().split(" ")[1];
			int length = 0;
			// Headers end at the empty line. Only Content-Length is kept, so an answer without it
			// counts as an empty body.
			for (String line; !(line = in.readLine()).isEmpty();) {
				if (line.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			char[] content = new char[length];
			// One read may return fewer chars than asked, so the loop goes on until length chars
			// are in.
			for (int read = 0; read < length; read += in.read(content, read, length - read)) {
			}
			return status + " " + new String(content);
		}

		String start(String method) throws Exception {
			// substring(4) drops the three-digit status and its space, which leaves only the body:
			// the new request id.
			return post("{\"start\":1,\"class\":\"com.acme.Svc\",\"method\":\"" + method + "\"}").substring(4);
		}

		String request(String id, String method) throws Exception {
			// Arguments are always [42]; the request must name the same method as its start.
			return post("{\"request\":1,\"id\":\"" + id + "\",\"class\":\"com.acme.Svc\",\"method\":\"" + method + "\",\"args\":[42]}");
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}

	}

	@Test
	void stubbedCallAnswersFromTheStub() throws Exception {
		try (Agent agent = new Agent()) {
			String id = agent.start("find");
			// 36 characters of hex digits and dashes is the text of a UUID.
			assertTrue(id.matches("[0-9a-f-]{36}"), id);
			assertEquals("200 {\"name\":\"x\"}", agent.request(id, "find"));
		}
	}

	@Test
	void unstubbedCallIsAnsweredByTheAgentStreamedAndRecorded() throws Exception {
		HttpResponse<Stream<String>> stream = Vbank.HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + vbank.apiPort + "/api/default/events")).build(),
				HttpResponse.BodyHandlers.ofLines());
		// The stream is attached on another event loop once it opened: calls start until it shows one
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		// A daemon thread copies the event lines into a queue, so the test can poll with timeouts
		// instead of blocking on the stream.
		Thread reader = new Thread(() -> stream.body().forEach(lines::add));
		reader.setDaemon(true);
		reader.start();
		String id;
		try (Agent agent = new Agent()) {
			// Each probe start produces an event. The first line that arrives shows the stream is
			// attached, so the events of save cannot be missed.
			while (lines.poll(200, TimeUnit.MILLISECONDS) == null) {
				agent.start("probe");
			}
			id = agent.start("save");
			// 204 with an empty body: no stub matches save, so the agent has to run the call and
			// post its result.
			assertEquals("204 ", agent.request(id, "save"));
			// The response names no id; it is posted on the same connection, after the save
			// request.
			assertEquals("200 ", agent.post("{\"response\":{\"saved\":true}}"));
		}
		// the name and data lines of the events of this call
		List<String> events = new ArrayList<>();
		// Collects event-name and data pairs until END_REQUEST. Data lines of other ids, such as
		// the probes, are skipped, and so are SPAN events.
		for (String name = null, line; !events.contains("event: END_REQUEST");) {
			line = lines.poll(10, TimeUnit.SECONDS);
			assertNotNull(line, events.toString());
			if (line.startsWith("event: ")) {
				name = line;
			} else if (line.contains("\"id\":\"" + id + "\"") && !name.contains("SPAN")) {
				events.addAll(List.of(name, line));
			}
		}
		stream.body().close();
		List<String> names = events.stream().filter(line -> line.startsWith("event: ")).toList();
		assertEquals(List.of("event: START_REQUEST", "event: REQUEST", "event: RESPONSE", "event: REC_STUB", "event: END_REQUEST"), names);
		// Spaces are removed so the checks hold however the JSON is spaced.
		String response = events.get(events.indexOf("event: RESPONSE") + 1).replace(" ", "");
		assertTrue(response.contains("\"body\":{\"saved\":true}") && response.contains("\"source\":\"proxy\""), response);
		Path recorded = workspace.resolve("record").resolve(id + ".yml");
		// The file can exist before its content is written, so the wait also needs a non-zero
		// size.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			while (!Files.exists(recorded) || Files.size(recorded) == 0) {
				Thread.sleep(100);
			}
		});
		String stub = Files.readString(recorded);
		assertTrue(stub.contains("class: com.acme.Svc") && stub.contains("method: save") && stub.contains("saved: true"), stub);
	}

	@Test
	void otherMethodOfAStubbedClassGoesToTheAgentAgainAndAgain() throws Exception {
		try (Agent agent = new Agent()) {
			for (int call = 0; call < 2; call++) {
				// findAll has no stub, though find does. Both rounds expect 204 and a posted
				// response, so the first round's recording does not answer the second.
				assertEquals("204 ", agent.request(agent.start("findAll"), "findAll"));
				assertEquals("200 ", agent.post("{\"response\":[]}"));
			}
			assertEquals("200 {\"name\":\"x\"}", agent.request(agent.start("find"), "find"));
		}
	}

	@Test
	void twoStubsOfOneCallAnswerBySequence() throws Exception {
		try (Agent agent = new Agent()) {
			for (String expected : List.of("one", "two", "one", "two")) {
				// Four calls give one, two, one, two: after the last sequence the stubs start
				// over.
				assertEquals("200 \"" + expected + "\"", agent.request(agent.start("multi"), "multi"));
			}
		}
	}

}

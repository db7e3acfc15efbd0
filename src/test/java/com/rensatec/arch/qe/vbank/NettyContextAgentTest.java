/*
 * Starts separate JVMs whose Java agent is a jar holding only a manifest, then checks the agent's
 * effects in each child's output. The first two tests go through run, which starts VbankBoot,
 * waits for the start message, sends one GET, waits for the stop-request line and returns the
 * whole log. ids and shown then read execution ids out of that log: ids from the executionId=
 * text, shown from the bracketed field that the log pattern prints. The third test names Probe as
 * both the premain class and the main class, then reads what it prints. agentJarAndWorkspace sets
 * agentJar and workspace once before any test, and run reads both.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rensatec.arch.netty.context.builder.InterceptionBuilder;
import com.rensatec.arch.netty.context.interceptors.NettyTraceabilityConsts;
import com.rensatec.arch.netty.context.interceptors.handlers.ChannelHandlerInitialized;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultEventExecutor;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Promise;

import java.io.File;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The netty context Java agent, started with -javaagent in a JVM of its own. The tests run before
 * the build packs target/vbank.jar, so -javaagent names a jar made here that holds only a manifest
 * with the Premain-Class of the shipped jar; the agent's classes come from the class path.
 */
class NettyContextAgentTest {

	/**
	 * Group 1 takes the 36 characters of lowercase hex digits and hyphens after executionId=, the
	 * length of a hyphenated UUID text.
	 */
	private static final Pattern EXECUTION_ID = Pattern.compile("executionId=([0-9a-f-]{36})");

	private static Path agentJar;
	private static Path workspace;

	@BeforeAll
	static void agentJarAndWorkspace() throws Exception {
		agentJar = agentJar("com.rensatec.arch.netty.context.Bootstrap");
		workspace = Vbank.workspace();
	}

	/**
	 * The try-with-resources body is empty on purpose: closing the JarOutputStream is what writes
	 * the manifest, so the jar is complete before a JVM reads it.
	 */
	private static Path agentJar(String premainClass) throws Exception {
		Path jar = Files.createTempFile("vbank-agent", ".jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Premain-Class", premainClass);
		try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
		}
		return jar;
	}

	/**
	 * Runs vBank with the agent and DEBUG logging, sends one GET to port web and returns the log
	 * once that request stopped.
	 */
	private static List<String> run(String agentArgs, int web, String... args) throws Exception {
		int api = Vbank.freePort();
		File output = Files.createTempFile("vbank-agent", ".log").toFile();
		// agentArgs is glued to the jar path, so it is either empty or starts with "=", as in
		// "=verbose=true". The child uses this JVM's class path, which is where the agent's and
		// vBank's classes load from. Its API port is picked here, and the web port comes from the
		// caller's -b option.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-javaagent:" + agentJar + agentArgs, "-Dvbank.log.level=DEBUG", "-Dvbank.agent.log.level=DEBUG",
				"--add-exports", "java.base/sun.security.x509=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				VbankBoot.class.getName(), "-p", String.valueOf(api), "-w", workspace.toString()));
		command.addAll(Arrays.asList(args));
		// Errors go to the same file as output, so the polling below sees every log line.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		try {
			// Polls every 100 ms for up to 600 tries, about 60 s, and fails at once if the child
			// has died.
			for (int tries = 0; !Files.readString(output.toPath()).contains("vBank started"); tries++) {
				assertTrue(tries < 600 && process.isAlive(), "vBank did not start");
				Thread.sleep(100);
			}
			assertEquals(200, Vbank.call("GET", "http://127.0.0.1:" + web + "/accounts/1", null).statusCode());
			// Waits up to about 10 s for the stop-request line, so the log is read only after the
			// request has been fully handled.
			for (int tries = 0; !Files.readString(output.toPath()).contains("- Stop request"); tries++) {
				assertTrue(tries < 100, "no Stop request logged");
				Thread.sleep(100);
			}
			return Files.readAllLines(output.toPath());
		} finally {
			process.destroy();
			process.waitFor();
		}
	}

	/**
	 * Keeps the distinct ids of matching lines in first-seen order; lines without executionId= are
	 * dropped, so the list is empty when no line carries an id.
	 */
	private static List<String> ids(List<String> log, String text) {
		return log.stream().filter(line -> line.contains(text)).map(EXECUTION_ID::matcher).filter(Matcher::find)
				.map(matcher -> matcher.group(1)).distinct().collect(Collectors.toList());
	}

	/**
	 * The execution id that the log pattern prints for the first line holding text.
	 */
	private static String shown(List<String> log, String text) {
		// The lazy prefix stops at the first "] [" and keeps the field after it: "12:00 [main]
		// [abc] - Start request" gives "abc". If no line holds text, orElseThrow fails the test. A
		// line without that shape comes back whole.
		return log.stream().filter(line -> line.contains(text)).findFirst().orElseThrow().replaceAll("^.*?\\] \\[([^\\]]*)\\].*$", "$1");
	}

	@Test
	void interceptedHandlersLogTheRequestsExecutionIdAndVerboseLogsTransformations() throws Exception {
		int web = Vbank.freePort();
		List<String> log = run("=verbose=true", web, "-b", "web=http:" + web);
		// One distinct id on the decoder's intercept lines means they all belong to the single
		// request; each lifecycle event must then print that same id.
		List<String> ids = ids(log, "intercept: name=HttpServiceRequestDecoder#0");
		assertEquals(1, ids.size(), ids.toString());
		for (String event : List.of("- Start request", "- Received request", "- Writed response", "- Stop request")) {
			assertEquals(ids.get(0), shown(log, event), event);
		}
		assertTrue(log.stream().anyMatch(line -> line.contains("[Byte Buddy] TRANSFORM io.netty.")));
	}

	@Test
	void forwardedRequestsBackendChannelKeepsTheFrontendsExecutionIdAndNoVerbose() throws Exception {
		int front = Vbank.freePort();
		int back = Vbank.freePort();
		// The front backend forwards to the back port, so the one GET crosses from the frontend
		// channel into a client channel of the same process.
		List<String> log = run("", front, "-b", "front=http:" + front, "-b", "web=http:" + back, "-rb", "front=http://127.0.0.1:" + back);
		// Matches the description of the frontend's accepted channel, whose printed id is the
		// frontend's.
		String frontId = shown(log, "L:/127.0.0.1:" + front + " - R:");
		assertEquals(List.of(frontId), ids(log, "intercept: name=HttpClientCodec#0"));
		// The back server's own accepted channel gets a new id, not the frontend's.
		assertNotEquals(frontId, shown(log, "L:/127.0.0.1:" + back + " - R:"));
		// Every line reporting a null executionId must print an empty id field, and only that.
		assertEquals(List.of(""), log.stream().filter(line -> line.contains("executionId is null"))
				.map(line -> shown(List.of(line), "")).distinct().collect(Collectors.toList()));
		// With no agent arguments, verbose stays off and no transformation is logged.
		assertFalse(log.stream().anyMatch(line -> line.contains("[Byte Buddy]")));
	}

	/**
	 * The pipeline and executor interceptions, which Bootstrap leaves off, in a JVM of their own
	 * (Probe): a handler added under the traceability name, a handler added to another pipeline, and
	 * a promise of an executor whose listener runs on the executor's thread.
	 */
	@Test
	void pipelineAndExecutorInterceptions() throws Exception {
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-javaagent:" + agentJar(Probe.class.getName()), "-cp", System.getProperty("java.class.path"), Probe.class.getName())
				.redirectErrorStream(true).start();
		// readAllBytes returns only when the child closes its output, that is, when it exits.
		String output = new String(process.getInputStream().readAllBytes());
		String name = NettyTraceabilityConsts.CHANNEL_HANDLER_TRACEABILITY_NAME;
		// The handler added under the traceability name is the only one beside the tail; in the
		// other pipeline, the traceability handler stands before "other".
		assertTrue(output.contains("named [" + name + ", DefaultChannelPipeline$TailContext#0]"), output);
		assertTrue(output.contains("other [" + name + ", other, DefaultChannelPipeline$TailContext#0]"), output);
		// The listener runs on the executor's thread yet prints id-1, so the id put into
		// ThreadContext on main reached it.
		assertTrue(output.contains("listener id-1"), output);
	}

	public static class Probe {

		public static void premain(String args, Instrumentation inst) {
			// Installs only the pipeline and executor interceptions, nothing else of the agent.
			new InterceptionBuilder().pipeline().executor().build(inst);
		}

		public static void main(String[] args) throws Exception {
			ChannelPipeline named = new NioSocketChannel().pipeline();
			named.addLast(NettyTraceabilityConsts.CHANNEL_HANDLER_TRACEABILITY_NAME, new ChannelHandlerInitialized());
			System.out.println("named " + named.names());
			ChannelPipeline other = new NioSocketChannel().pipeline();
			other.addLast("other", new ChannelInboundHandlerAdapter());
			System.out.println("other " + other.names());
			// Set before the promise and its listener are made, on the main thread.
			ThreadContext.put(NettyTraceabilityConsts.EXECUTION_ID_THREAD_NAME, "id-1");
			EventExecutor executor = new DefaultEventExecutor();
			Promise<Void> promise = executor.newPromise();
			promise.addListener(future -> System.out.println("listener " + ThreadContext.get(NettyTraceabilityConsts.EXECUTION_ID_THREAD_NAME)));
			// sync waits for the task; setSuccess runs on the executor, and so does the listener.
			// System.exit then ends the JVM even though the executor's thread is still alive.
			executor.submit(() -> promise.setSuccess(null)).sync();
			System.exit(0);
		}
	}

}

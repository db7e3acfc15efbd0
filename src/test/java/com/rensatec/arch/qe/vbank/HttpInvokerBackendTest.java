/*
 * Tests httpinvoker backends of one started program by sending Spring HTTP invoker calls as
 * serialized objects and reading the serialized results back. The setup writes a stubs file and
 * compiles a contract jar into a temporary workspace, then starts three backends: inv and real
 * answer from the stubs, and forward relays to real's port. invoke() serializes a
 * RemoteInvocation, posts it through post(), and deserializes the RemoteInvocationResult with a
 * class loader over the jar. The static jar and vbank fields are set once in start(), and invoke()
 * needs jar to be set.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.ConfigurableObjectInputStream;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.util.LinkedMultiValueMap;

/**
 * httpinvoker backends: serialized invocations answered from stubs, and forwarded to a real
 * backend (a second httpinvoker backend of the same program).
 */
class HttpInvokerBackendTest {

	/**
	 * REAL is both the port of the real backend and the target of forward's -rb option, so calls
	 * made to FORWARD reach the real stubs.
	 */
	private static final int INV = Vbank.freePort();
	private static final int REAL = Vbank.freePort();
	private static final int FORWARD = Vbank.freePort();

	/**
	 * Stubs match on backend, path, class and method. greet echoes arg0 and arg1 as a map. An
	 * ':error' return turns the result into an exception: a plain string gives a RuntimeException
	 * with that message, and a map with type and params builds that type, as errorInStubIsThrown
	 * checks. The trailing empty string adds a final newline.
	 */
	private static final String STUBS = String.join("\n",
			"when: {backend: inv, path: /remoting/Hello, class: demo.Hello, method: sayHello}",
			"then: [{return: hello}]",
			"---",
			"when: {backend: inv, path: /remoting/Hello, class: demo.Hello, method: greet}",
			"then: [{return: {name: $input.arg0, times: $input.arg1}}]",
			"---",
			"when: {backend: inv, path: /remoting/Fail, class: demo.Hello, method: sayHello}",
			"then: [{return: {':error': boom}}]",
			"---",
			"when: {backend: inv, path: /remoting/Fail, class: demo.Hello, method: greet}",
			"then: [{return: {':error': {type: demo.HelloException, params: [no greeting]}}}]",
			"---",
			"when: {backend: real, path: /remoting/Hello, class: demo.Hello, method: sayHello}",
			"then: [{return: from real}]",
			"---",
			"when: {backend: real, path: /remoting/Fail, class: demo.Hello, method: sayHello}",
			"then: [{return: {':error': boom}}]",
			"");

	private static Path jar;
	private static Vbank vbank;

	@BeforeAll
	static void start() throws Exception {
		// The workspace holds stubs/ and one contracts/<backend>/ directory for each backend that
		// deserializes invocations.
		Path workspace = Files.createTempDirectory("vbank-inv");
		Files.createDirectories(workspace.resolve("stubs"));
		Files.writeString(workspace.resolve("stubs/inv.yml"), STUBS);
		// contractJar creates contracts/inv itself, but contracts/real must exist before
		// Files.copy, which does not create parent directories.
		jar = contractJar(workspace.resolve("contracts/inv/hello.jar"));
		Files.createDirectories(workspace.resolve("contracts/real"));
		Files.copy(jar, workspace.resolve("contracts/real/hello.jar"));
		vbank = new Vbank("-w", workspace.toString(), "-b", "inv=httpinvoker:" + INV, "-b", "real=httpinvoker:" + REAL,
				"-b", "forward=httpinvoker:" + FORWARD, "-rb", "forward=http://127.0.0.1:" + REAL);
	}

	@AfterAll
	static void stop() {
		vbank.close();
	}

	/**
	 * The contract: interface demo.Hello and exception demo.HelloException, compiled and jarred.
	 */
	private static Path contractJar(Path target) throws Exception {
		// The JDK compiler must be present: getSystemJavaCompiler returns null on a runtime with
		// no compiler. A return code of 0 means both sources compiled, and the class files land
		// under sources/demo.
		Path sources = Files.createTempDirectory("vbank-inv-src");
		Path hello = Files.writeString(sources.resolve("Hello.java"), "package demo; public interface Hello {"
				+ " String sayHello(String name); java.util.Map<String, Object> greet(String name, int times); }");
		Path exception = Files.writeString(sources.resolve("HelloException.java"), "package demo;"
				+ " public class HelloException extends RuntimeException { public HelloException(String m) { super(m); } }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", sources.toString(),
				hello.toString(), exception.toString()));
		Files.createDirectories(target.getParent());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(target))) {
			// Only the two class files are written, with no manifest, because the jar is only read
			// as a class path.
			for (String name : List.of("demo/Hello.class", "demo/HelloException.class")) {
				out.putNextEntry(new ZipEntry(name));
				out.write(Files.readAllBytes(sources.resolve(name)));
				out.closeEntry();
			}
		}
		return target;
	}

	/**
	 * The serialized-object content type is the one HTTP invoker clients send.
	 */
	private static HttpResponse<byte[]> post(int port, String path, byte[] body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.header("Content-Type", "application/x-java-serialized-object")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
		return Vbank.HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * Invokes a method the way a spring HTTP invoker client does; the result is read with the
	 * contract's classes.
	 */
	private static RemoteInvocationResult invoke(int port, String path, String method, Class<?>[] types, Object... args)
			throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(body)) {
			out.writeObject(new RemoteInvocation(method, types, args));
		}
		HttpResponse<byte[]> response = post(port, path, body.toByteArray());
		// Even an error is expected with status 200, because the exception travels inside the
		// serialized result.
		assertEquals(200, response.statusCode());
		// The contract classes are not on the test class path, so ConfigurableObjectInputStream
		// resolves them through this loader. Otherwise a result holding demo.HelloException could
		// not be read.
		try (URLClassLoader contract = new URLClassLoader(new URL[] { jar.toUri().toURL() });
				ConfigurableObjectInputStream in = new ConfigurableObjectInputStream(new ByteArrayInputStream(response.body()), contract)) {
			return (RemoteInvocationResult) in.readObject();
		}
	}

	@Test
	void stubAnswersInvocation() throws Exception {
		assertEquals("hello", invoke(INV, "/remoting/Hello", "sayHello", new Class<?>[] { String.class }, "Ann").getValue());
		// The int 2 is boxed to Integer and comes back as an Integer, so Map.of("name", "Ann",
		// "times", 2) compares equal.
		assertEquals(Map.of("name", "Ann", "times", 2),
				invoke(INV, "/remoting/Hello", "greet", new Class<?>[] { String.class, int.class }, "Ann", 2).getValue());
	}

	@Test
	void errorInStubIsThrown() throws Exception {
		Throwable plain = invoke(INV, "/remoting/Fail", "sayHello", new Class<?>[] { String.class }, "Ann").getException();
		// The exact class is checked, so a subclass would fail the test.
		assertEquals(RuntimeException.class, plain.getClass());
		assertEquals("boom", plain.getMessage());
		Throwable typed = invoke(INV, "/remoting/Fail", "greet", new Class<?>[] { String.class, int.class }, "Ann", 2).getException();
		// The class is compared by name because it was loaded by the contract loader and is not
		// visible here as a type.
		assertEquals("demo.HelloException", typed.getClass().getName());
		assertEquals("no greeting", typed.getMessage());
	}

	/**
	 * A result carrying an exception is not relayed: the connection is closed.
	 */
	@Test
	void forwardsToRealBackend() throws Exception {
		// forward relays the call to the real backend, whose stub answers "from real".
		assertEquals("from real", invoke(FORWARD, "/remoting/Hello", "sayHello", new Class<?>[] { String.class }, "Ann").getValue());
		// The real backend's result holds the boom exception, so forward closes the connection and
		// the client's send throws IOException.
		assertThrows(IOException.class, () -> invoke(FORWARD, "/remoting/Fail", "sayHello", new Class<?>[] { String.class }, "Ann"));
	}

	/**
	 * Arguments of the contract's classes are read; one of a class that neither the JDK nor the
	 * contract defines is refused.
	 */
	@Test
	void notAnInvocationClosesConnection() throws Exception {
		// Three bytes that are not a serialized stream: the test expects the connection to be
		// closed with no answer.
		String answer = Vbank.raw(INV, "POST /remoting/Hello HTTP/1.1\r\nHost: x\r\nContent-Length: 3\r\n\r\nabc");
		assertEquals("[closed]", answer);
		try (URLClassLoader contract = new URLClassLoader(new URL[] { jar.toUri().toURL() })) {
			// A HelloException is passed where a String is declared. It still deserializes because
			// the contract defines its class, and the stub still answers because it matches on
			// class and method.
			Object contractArg = contract.loadClass("demo.HelloException").getConstructor(String.class).newInstance("x");
			assertEquals("hello", invoke(INV, "/remoting/Hello", "sayHello", new Class<?>[] { String.class }, contractArg).getValue());
		}
		// LinkedMultiValueMap comes from Spring, which is neither JDK nor contract, so the
		// argument is refused, the connection closes and invoke throws IOException.
		assertThrows(IOException.class, () -> invoke(INV, "/remoting/Hello", "sayHello", new Class<?>[] { String.class },
				new LinkedMultiValueMap<String, String>()));
	}

}

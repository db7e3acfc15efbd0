/*
 * Starts one vBank with five tcp backends on free ports. raw and greet answer from the stubs
 * copied out of test resources; fwd forwards to an echo server in this JVM; gone points at a free
 * port with no server started on it by the test; hi forwards to a server that greets on connect.
 * BeforeAll starts both servers on daemon acceptor threads before vBank, because the -rb options
 * need their ports. Counters of echo connections opened and closed let a test compare against the
 * values it saw at its start. One test reads the files vBank writes under workspace/record and
 * writes a new stub file back into stubs.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * tcp backends answering from stubs (src/test/resources/tcp) and forwarding to a real backend: a
 * JDK server in the test that answers each read with "echo:" and the bytes.
 */
class TcpBackendTest {

	private static final int RAW = Vbank.freePort();
	private static final int GREET = Vbank.freePort();
	private static final int FORWARD = Vbank.freePort();
	private static final int UNREACHABLE = Vbank.freePort();
	private static final int HI = Vbank.freePort();

	/**
	 * These only grow, and other tests reach echo too, so a test reads them first and compares
	 * differences.
	 */
	private static final AtomicInteger backendConnections = new AtomicInteger();
	private static final AtomicInteger backendClosed = new AtomicInteger();

	private static ServerSocket echo;
	/** A real backend that greets on connect; its connections are kept open. */
	private static ServerSocket greeter;
	/**
	 * Greeted sockets are held here and never closed by the test, so those backend connections
	 * stay open.
	 */
	private static final List<Socket> greeted = new CopyOnWriteArrayList<>();
	private static Path workspace;
	private static Vbank vbank;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port.
		echo = new ServerSocket(0);
		greeter = new ServerSocket(0);
		for (Runnable acceptor : List.<Runnable>of(TcpBackendTest::echo, TcpBackendTest::greet)) {
			Thread thread = new Thread(acceptor);
			thread.setDaemon(true);
			thread.start();
		}
		workspace = Files.createTempDirectory("vbank-tcp");
		Files.createDirectories(workspace.resolve("stubs"));
		Files.copy(Path.of(TcpBackendTest.class.getResource("/tcp/stubs/tcp.yml").toURI()), workspace.resolve("stubs/tcp.yml"));
		vbank = new Vbank("-w", workspace.toString(), "-r", "-b", "raw=tcp:" + RAW, "-b", "greet=tcp:" + GREET,
				"-b", "fwd=tcp:" + FORWARD, "-rb", "fwd=127.0.0.1:" + echo.getLocalPort(),
				"-b", "gone=tcp:" + UNREACHABLE, "-rb", "gone=127.0.0.1:" + Vbank.freePort(),
				"-b", "hi=tcp:" + HI, "-rb", "hi=127.0.0.1:" + greeter.getLocalPort());
	}

	@AfterAll
	static void stop() throws Exception {
		vbank.close();
		echo.close();
		greeter.close();
	}

	/**
	 * The accept loop ends when stop closes greeter and accept throws.
	 */
	private static void greet() {
		try {
			while (true) {
				Socket socket = greeter.accept();
				greeted.add(socket);
				socket.getOutputStream().write("HI\n".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// closed
		}
	}

	private static void echo() {
		// Each connection gets its own thread, which answers every read of up to 4096 bytes with
		// "echo:" and those bytes, so answers follow the chunks TCP delivers. A read of -1 ends
		// the loop, and backendClosed is counted after the socket is closed, whether the loop
		// ended normally or by an exception.
		while (!echo.isClosed()) {
			try {
				Socket socket = echo.accept();
				backendConnections.incrementAndGet();
				new Thread(() -> {
					try (Socket connection = socket) {
						byte[] buffer = new byte[4096];
						for (int read; (read = connection.getInputStream().read(buffer)) >= 0;) {
							connection.getOutputStream().write(echoed(Arrays.copyOf(buffer, read)));
						}
					} catch (Exception e) {
						// the test is over
					}
					backendClosed.incrementAndGet();
				}).start();
			} catch (Exception e) {
				// closed
			}
		}
	}

	private static byte[] echoed(byte[] bytes) {
		// copyOf pads the prefix with zeros to 5 plus n bytes, then arraycopy fills the tail:
		// "one" becomes "echo:one", 8 bytes.
		byte[] answer = Arrays.copyOf("echo:".getBytes(StandardCharsets.UTF_8), 5 + bytes.length);
		System.arraycopy(bytes, 0, answer, 5, bytes.length);
		return answer;
	}

	private static Socket connect(int port) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		// A 5 s read timeout turns a missing answer into a SocketTimeoutException instead of a
		// hang.
		socket.setSoTimeout(5000);
		return socket;
	}

	private static String send(Socket socket, String text, int answerLength) throws Exception {
		socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		return new String(read(socket, answerLength), StandardCharsets.UTF_8);
	}

	private static byte[] read(Socket socket, int length) throws Exception {
		// readNBytes blocks until length bytes arrive, or returns fewer if the stream ends first.
		return socket.getInputStream().readNBytes(length);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 s, then asserts one last call.
		for (int tries = 0; tries < 100 && !condition.call(); tries++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	@Test
	void stubsAnswerReads() throws Exception {
		try (Socket socket = connect(RAW)) {
			// The stubs answer PING with PONG, BIN with the bytes 0, 1, 2, 255, and BYE with CIAO,
			// after which vBank closes the connection and read gives -1.
			assertEquals("PONG\n", send(socket, "PING\n", 5));
			socket.getOutputStream().write("BIN\n".getBytes(StandardCharsets.UTF_8));
			assertArrayEquals(new byte[] { 0, 1, 2, (byte) 0xff }, read(socket, 4));
			assertEquals("CIAO\n", send(socket, "BYE\n", 5));
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	void connectStubAnswersBeforeTheClientSends() throws Exception {
		try (Socket socket = connect(GREET)) {
			// HELLO arrives before anything is sent, and the ten rounds show that the read stubs
			// answer again and again.
			assertEquals("HELLO\n", new String(read(socket, 6), StandardCharsets.UTF_8));
			// the connect stub takes no read: each read is answered by its own stub every time
			for (int i = 0; i < 10; i++) {
				assertEquals("PONG\n", send(socket, "PING\n", 5));
				assertEquals("DEF\n", send(socket, "ABC\n", 4));
			}
		}
	}

	@Test
	void recordedReadStubMatchesOnlyItsText() throws Exception {
		// no stub of raw answers the connect, so the first bytes are the answer to the read
		assertEquals("DEF\n", Vbank.raw(RAW, "ABC\n"));
		// An answer of "" means the read "ABCD\n" matched no stub, since the "ABC\n" stub takes
		// only that exact text.
		assertEquals("", Vbank.raw(RAW, "ABCD\n"));
	}

	@Test
	void forwardsOverOneBackendConnectionPerClient() throws Exception {
		int connections = backendConnections.get();
		int closed = backendClosed.get();
		try (Socket first = connect(FORWARD); Socket second = connect(FORWARD)) {
			assertEquals("echo:one", send(first, "one", 8));
			assertEquals("echo:two", send(second, "two", 8));
			assertEquals("echo:three", send(first, "three", 10));
			// Two clients open two backend connections; the third send reuses the first client's
			// connection.
			assertEquals(connections + 2, backendConnections.get());
		}
		// Closing both clients must close both backend connections too.
		await(() -> backendClosed.get() >= closed + 2);
	}

	@Test
	void recordedReadAnswersAgainAsAStub() throws Exception {
		// a read with control bytes: its recorded text is written escaped, not as !!binary
		byte[] sent = { 0, 5, 'C', (byte) 0xff };
		Path record = workspace.resolve("record");
		String[] recorded = new String[1];
		// kept open meanwhile: the recording ends on the frontend after the answer is written
		try (Socket socket = connect(FORWARD)) {
			socket.getOutputStream().write(sent);
			assertArrayEquals(echoed(sent), read(socket, 9));
			await(() -> {
				for (String text : Vbank.texts(record)) {
					recorded[0] = text;
					// The recording of this exchange is the text that names backend fwd and a read
					// of length 4.
					if (text.contains("backend: fwd") && text.contains("length: 4")) {
						return true;
					}
				}
				return false;
			});
		}
		// the answer is not UTF-8: recorded as $base64(...), it comes back byte for byte
		Files.writeString(workspace.resolve("stubs/recorded.yml"), recorded[0].replace("backend: fwd", "backend: raw"));
		// Retries, since the new stub file is not read at once; the 500 ms timeout turns each miss
		// into false.
		await(() -> {
			try (Socket socket = connect(RAW)) {
				socket.setSoTimeout(500);
				socket.getOutputStream().write(sent);
				return Arrays.equals(echoed(sent), read(socket, 9));
			} catch (SocketTimeoutException e) {
				return false;
			}
		});
	}

	@Test
	void realBackendGreetingReachesEveryClient() throws Exception {
		// Each of the 30 clients must get the greeting that the real backend sends on connect,
		// before the client has sent anything.
		for (int i = 0; i < 30; i++) {
			try (Socket socket = connect(HI)) {
				assertEquals("HI\n", new String(read(socket, 3), StandardCharsets.UTF_8), "client " + i);
			}
		}
	}

	@Test
	void unreachableBackendClosesTheClient() throws Exception {
		// Connecting onward fails, and the client's connection is closed without an answer.
		assertEquals("[closed]", Vbank.raw(UNREACHABLE, ""));
	}

}

/*
 * Starts one program with four LDAP backends: two answering from a copied stub file, one
 * forwarding to a stub backend, and one forwarding to a small socket directory that this class
 * runs itself. The tests use the JDK LDAP client for whole bind/search/modify/unbind sequences and
 * raw BER bytes to check what the forwarding backend sends and relays. The directory thread
 * records the connection count and the last request, which the raw tests read after their socket
 * closes. Each port is reserved once per class, and the program is closed before the directory
 * socket.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ldap backends answering from stubs (src/test/resources/ldap) and forwarding to a directory, talked
 * to with the JDK's LDAP client and with raw BER bytes.
 */
class LdapBackendTest {

	/**
	 * Answers bind, search and modify from the stub file copied in start.
	 */
	private static final int L1 = Vbank.freePort();
	/**
	 * Its bind stub refuses the credentials, so binding here fails with result code 49.
	 */
	private static final int DENY = Vbank.freePort();
	/**
	 * Forwards to L1 through the -rb option, so results must match those of L1 exactly.
	 */
	private static final int FWD = Vbank.freePort();
	/**
	 * Forwards to the in-class directory, whose fixed replies let raw-socket tests compare bytes
	 * one for one.
	 */
	private static final int ERR = Vbank.freePort();

	/** A directory of a few lines: bind gives 49, search gives no such object (32). */
	private static ServerSocket directory;
	/**
	 * Incremented once per accepted socket; a test compares it before and after to count the
	 * connections the backend opened.
	 */
	private static final AtomicInteger directoryConnections = new AtomicInteger();
	/** The last request the directory read. */
	private static volatile byte[] directoryRequest;
	private static Path workspace;
	private static Vbank vbank;

	/**
	 * Raw bind request written by the socket tests; the directory answers it with result 49.
	 */
	private static final byte[] BIND = { 0x30, 0x0c, 0x02, 0x01, 0x01, 0x60, 0x07, 0x02, 0x01, 0x03, 0x04, 0x00, (byte) 0x80, 0x00 };

	private static final ModificationItem[] MAIL = {
			new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("mail", "new@example.com")) };

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, backlog 50, on loopback only; the chosen port
		// is passed to the err backend below.
		directory = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Accepting runs on a daemon thread, so a blocked accept cannot keep the JVM alive after
		// the tests.
		Thread accept = new Thread(LdapBackendTest::serveDirectory);
		accept.setDaemon(true);
		accept.start();
		// Creates a temporary folder with an empty stubs subfolder; getParent makes the workspace
		// the temporary folder itself.
		workspace = Files.createDirectories(Files.createTempDirectory("vbank-ldap").resolve("stubs")).getParent();
		Files.copy(Path.of(LdapBackendTest.class.getResource("/ldap/stubs/ldap.yml").toURI()), workspace.resolve("stubs/ldap.yml"));
		vbank = new Vbank("-w", workspace.toString(), "-r", "-b", "l1=ldap:" + L1, "-b", "deny=ldap:" + DENY,
				"-b", "fwd=ldap:" + FWD, "-rb", "fwd=ldap://127.0.0.1:" + L1,
				"-b", "err=ldap:" + ERR, "-rb", "err=ldap://127.0.0.1:" + directory.getLocalPort());
	}

	@AfterAll
	static void stop() throws Exception {
		vbank.close();
		directory.close();
	}

	/**
	 * Opens a simple bind as cn=admin; the 5-second read timeout turns a backend that never
	 * answers into a failure instead of a hang.
	 */
	private static DirContext bind(int port) throws Exception {
		Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + port);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, "cn=admin");
		env.put(Context.SECURITY_CREDENTIALS, "secret");
		env.put("com.sun.jndi.ldap.read.timeout", "5000");
		return new InitialDirContext(env);
	}

	/**
	 * Drains the enumeration so every entry the backend sent is collected before any assertion
	 * counts them.
	 */
	private static List<SearchResult> search(DirContext ctx) throws Exception {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		List<SearchResult> results = new ArrayList<>();
		NamingEnumeration<SearchResult> answer = ctx.search("dc=example,dc=com", "(uid=jdoe)", controls);
		while (answer.hasMore()) {
			results.add(answer.next());
		}
		return results;
	}

	/** Binds, searches and modifies (replace), then unbinds on close. */
	private static void bindSearchModify(int port) throws Exception {
		DirContext ctx = bind(port);
		try {
			List<SearchResult> results = search(ctx);
			assertEquals(1, results.size());
			assertEquals("uid=jdoe,ou=people,dc=example,dc=com", results.get(0).getNameInNamespace());
			assertEquals("jdoe", results.get(0).getAttributes().get("uid").get());
			// The mail attribute must come back with both of its values.
			assertEquals(2, results.get(0).getAttributes().get("mail").size());
			// a value of 128 bytes: its length goes out in long form
			assertEquals("d".repeat(128), results.get(0).getAttributes().get("description").get());
			ctx.modifyAttributes("uid=jdoe,ou=people,dc=example,dc=com", MAIL);
		} finally {
			ctx.close();
		}
	}

	@Test
	void stubsAnswerBindSearchModifyAndUnbind() throws Exception {
		// Runs the whole sequence against the stub backend directly.
		bindSearchModify(L1);
	}

	@Test
	void bindStubReturningFalseGivesInvalidCredentials() {
		AuthenticationException e = assertThrows(AuthenticationException.class, () -> bind(DENY));
		assertTrue(e.getMessage().contains("error code 49"), e.getMessage());
	}

	@Test
	void messageIdsPast127OnOneConnection() throws Exception {
		DirContext ctx = bind(L1);
		try {
			// With 200 requests on one connection, message ids pass 127, so their BER integers
			// need more than one content byte.
			for (int i = 0; i < 200; i++) {
				ctx.modifyAttributes("uid=jdoe,ou=people,dc=example,dc=com", MAIL);
			}
		} finally {
			ctx.close();
		}
	}

	@Test
	void forwardRelaysBindSearchAndModify() throws Exception {
		bindSearchModify(FWD);
	}

	@Test
	void forwardGivesTheDirectoryResultsOnOneConnectionPerClient() throws Exception {
		byte[] search = { 0x30, 0x25, 0x02, 0x01, 0x02, 0x63, 0x20, 0x04, 0x00, 0x0a, 0x01, 0x00, 0x0a, 0x01, 0x00,
				0x02, 0x01, 0x00, 0x02, 0x01, 0x00, 0x01, 0x01, 0x00, (byte) 0x87, 0x0b,
				'o', 'b', 'j', 'e', 'c', 't', 'C', 'l', 'a', 's', 's', 0x30, 0x00 };
		int before = directoryConnections.get();
		try (Socket client = new Socket("127.0.0.1", ERR)) {
			client.setSoTimeout(5000);
			client.getOutputStream().write(BIND);
			assertArrayEquals(new byte[] { 0x30, 0x0c, 0x02, 0x01, 0x01, 0x61, 0x07, 0x0a, 0x01, 49, 0x04, 0x00, 0x04, 0x00 },
					readMessage(client.getInputStream()));
			client.getOutputStream().write(search);
			assertArrayEquals(new byte[] { 0x30, 0x0c, 0x02, 0x01, 0x02, 0x65, 0x07, 0x0a, 0x01, 32, 0x04, 0x00, 0x04, 0x00 },
					readMessage(client.getInputStream()));
		}
		// Bind and search went through one client connection, so exactly one new directory
		// connection is expected.
		assertEquals(before + 1, directoryConnections.get());
	}

	@Test
	void forwardKeepsEachControlInItsOwnSequence() throws Exception {
		byte[] controls = { (byte) 0xa0, 0x12, 0x30, 0x07, 0x04, 0x05, '1', '.', '2', '.', '3', 0x30, 0x07, 0x04, 0x05, '1', '.', '2', '.', '4' };
		// The declared length 0x39 is 57 bytes after the two-byte head, but this array carries
		// only 37 of them; the other 20 come from the controls, so one message arrives in two
		// writes.
		byte[] search = { 0x30, 0x39, 0x02, 0x01, 0x02, 0x63, 0x20, 0x04, 0x00, 0x0a, 0x01, 0x00, 0x0a, 0x01, 0x00,
				0x02, 0x01, 0x00, 0x02, 0x01, 0x00, 0x01, 0x01, 0x00, (byte) 0x87, 0x0b,
				'o', 'b', 'j', 'e', 'c', 't', 'C', 'l', 'a', 's', 's', 0x30, 0x00 };
		try (Socket client = new Socket("127.0.0.1", ERR)) {
			client.setSoTimeout(5000);
			client.getOutputStream().write(BIND);
			readMessage(client.getInputStream());
			client.getOutputStream().write(search);
			client.getOutputStream().write(controls);
			readMessage(client.getInputStream());
		}
		// The last request the directory read must end with both control sequences unchanged.
		byte[] forwarded = directoryRequest;
		assertArrayEquals(controls, Arrays.copyOfRange(forwarded, forwarded.length - controls.length, forwarded.length));
	}

	@Test
	void recordsEveryAnswerOfClientsThatCloseAtOnce() throws Exception {
		// Switches recording into the closing subfolder of the workspace.
		assertEquals(204, vbank.api("PUT", "/api/default/record?subdirectory=closing", null).statusCode());
		// Each of the 20 clients closes right after reading its bind answer.
		for (int i = 0; i < 20; i++) {
			try (Socket client = new Socket("127.0.0.1", ERR)) {
				client.getOutputStream().write(BIND);
				readMessage(client.getInputStream());
			}
		}
		// each stub is written once its answer reached the client; a lost answer leaves "close"
		long answered = 0;
		// Polls at most 50 times 100 ms, about five seconds, for all 20 recorded answers.
		for (int tries = 0; tries < 50 && answered < 20; tries++) {
			Thread.sleep(100);
			answered = Vbank.texts(workspace.resolve("closing")).stream().filter(text -> text.contains("return")).count();
		}
		assertEquals(20, answered);
	}

	/** One LDAP message whose length is in short form. */
	private static byte[] readMessage(InputStream in) throws Exception {
		DataInputStream data = new DataInputStream(in);
		byte[] head = new byte[2];
		data.readFully(head);
		// head[1] is the whole remaining length, so for example 0x0c reads 12 more bytes and
		// returns 14; lengths above 127 would be negative as a Java byte.
		byte[] message = new byte[2 + head[1]];
		System.arraycopy(head, 0, message, 0, 2);
		data.readFully(message, 2, head[1]);
		return message;
	}

	private static void serveDirectory() {
		try {
			while (true) {
				Socket socket = directory.accept();
				directoryConnections.incrementAndGet();
				new Thread(() -> {
					try (Socket s = socket) {
						while (true) {
							// Loops until readMessage throws at end of stream, which ends this
							// connection's thread.
							byte[] request = readMessage(s.getInputStream());
							directoryRequest = request;
							// With a two-byte head and a three-byte message id, byte 4 holds the
							// id and byte 5 the operation tag; anything other than 0x60 gets the
							// search-style reply.
							boolean isBind = request[5] == 0x60;
							// Echoes the request's id byte so the client can match the reply to
							// its request.
							s.getOutputStream().write(new byte[] { 0x30, 0x0c, 0x02, 0x01, request[4], (byte) (isBind ? 0x61 : 0x65), 0x07,
									0x0a, 0x01, (byte) (isBind ? 49 : 32), 0x04, 0x00, 0x04, 0x00 });
						}
					} catch (Exception e) {
						// connection gone
					}
				}).start();
			}
		} catch (Exception e) {
			// stopped
		}
	}

}

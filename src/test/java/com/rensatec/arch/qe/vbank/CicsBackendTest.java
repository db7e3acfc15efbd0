/*
 * End-to-end tests of cics backends over raw sockets. Vbank serves c1 from the stubs in the cics
 * test resources, and front forwards its requests to c1 as its real backend, so answers through
 * front match c1's answers. ps9 and ps10 build requests of two header types: a four-letter
 * transaction, a user, then an <IH> header with a five-digit length field, then the body. Other
 * tests start their own Vbank for keep-alive and recording, and each closes it with
 * try-with-resources.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * cics backends answering from stubs (src/test/resources/cics) and forwarding to a real CICS
 * listener, which the stub backend c1 stands in for.
 */
class CicsBackendTest {

	private static final int C1 = Vbank.freePort();
	private static final int FRONT = Vbank.freePort();

	/**
	 * The reply that c1's stub gives to the TX01 PS9 request, which several tests expect whole.
	 */
	private static final String PS9_REPLY = "<OH>26100000004200031</OH>WORLD";

	private static Path workspace;
	private static Vbank vbank;

	@BeforeAll
	static void start() throws Exception {
		// The workspace is the resource folder itself; the recording test writes to a temporary
		// folder instead.
		workspace = Path.of(CicsBackendTest.class.getResource("/cics").toURI());
		// -rb gives front a real backend at c1's port.
		vbank = new Vbank("-w", workspace.toString(), "-b", "c1=cics:" + C1, "-b", "front=cics:" + FRONT,
				"-rb", "front=127.0.0.1:" + C1);
	}

	@AfterAll
	static void stop() {
		vbank.close();
	}

	/**
	 * "TRAN,USER " and a PS9 request; the 5-digit length counts from "<IH>" to the end.
	 */
	private static String ps9(String transaction, String body) {
		String header = "26LT000001AT000001USER000100000042" + pad(transaction, 8) + "00";
		String tail = "11O01NE";
		// The length covers "<IH>" (4), the header, the length field itself (5), the tail, "</IH>"
		// (5) and the body. For ps9("TX01", "HELLO") that is 4 + 44 + 5 + 7 + 5 + 5 = 70, written
		// as 00070. substring(0, 4) needs a transaction of at least four characters.
		return transaction.substring(0, 4) + ",USER0001 <IH>" + header + length(4 + header.length() + 5 + tail.length() + 5 + body.length())
				+ tail + "</IH>" + body;
	}

	private static String ps10(String transaction, String body) {
		String header = "10AT000001USER0001CLIENT01" + pad(transaction, 8) + pad("logon", 35) + pad("AC", 35);
		// The tail is fixed text and blank padding; its length enters the length field the same
		// way as in ps9.
		String tail = "01E" + pad("", 25 + 82 + 36 + 25 + 12 * 3 + 19) + pad("curl", 200) + "01000000007" + "20261217" + pad("", 12) + "000030";
		return transaction.substring(0, 4) + ",USER0001 <IH>" + header + length(4 + header.length() + 5 + tail.length() + 5 + body.length())
				+ tail + "</IH>" + body;
	}

	private static String pad(String value, int width) {
		// Left-justifies and pads with spaces, e.g. pad("TX01", 8) gives "TX01" and four spaces; a
		// longer value stays whole.
		return String.format("%-" + width + "s", value);
	}

	private static String length(int value) {
		// Zero-pads to five digits, e.g. 70 becomes 00070.
		return String.format("%05d", value);
	}

	@Test
	void stubAnswersPs9AndPs10AndCloses() throws Exception {
		assertEquals(PS9_REPLY + "[closed]", Vbank.raw(C1, ps9("TX01", "HELLO")));
		String ps10 = Vbank.raw(C1, ps10("TX01", "HELLO"));
		// The reply carries the request's client and two 35-wide fields, right-justified by %35s.
		assertTrue(ps10.startsWith("<OH>1000CLIENT01" + String.format("%35s%35s", "logon", "AC") + "XXXXXXXXXXX"), ps10);
		assertTrue(ps10.endsWith("curl01000000007" + "000041" + "00329</OH>WORLD[closed]"), ps10);
	}

	@Test
	void protocolDataSetsTheReplyHeader() throws Exception {
		// TX02 and TX03 have stubs that set the reply header through protocol data, so they answer
		// with other header values than TX01.
		assertEquals("<OH>265A0000004200032</OH>FAILED[closed]", Vbank.raw(C1, ps9("TX02", "HELLO")));
		assertTrue(Vbank.raw(C1, ps10("TX03", "HELLO")).startsWith("<OH>1008CLIENT01"));
	}

	@Test
	void keepAliveAnswersEveryRequestOnOneConnection() throws Exception {
		int port = Vbank.freePort();
		try (Vbank keepAlive = new Vbank("-w", workspace.toString(), "-b", "c1=cics:" + port, "-cka")) {
			// With -cka the connection stays open: two requests sent together get both replies,
			// and no [closed] marker follows.
			assertEquals(PS9_REPLY + PS9_REPLY, Vbank.raw(port, ps9("TX01", "HELLO") + ps9("TX01", "AGAIN")));
		}
	}

	@Test
	void forwardsToTheRealBackendAndRelaysItsReply() throws Exception {
		// The same text that c1 gives directly in protocolDataSetsTheReplyHeader, relayed through
		// front.
		assertEquals("<OH>265A0000004200032</OH>FAILED[closed]", Vbank.raw(FRONT, ps9("TX02", "HELLO")));
		assertTrue(Vbank.raw(FRONT, ps10("TX03", "HELLO")).matches("<OH>1008CLIENT01.*00330</OH>FAILED\\[closed\\]"));
	}

	@Test
	void recordedReplyKeepsItsHeader() throws Exception {
		Path record = Files.createTempDirectory("vbank-cics").resolve("record");
		int port = Vbank.freePort();
		try (Vbank recording = new Vbank("-w", record.getParent().toString(), "-r", "-b", "rec=cics:" + port, "-rb", "rec=127.0.0.1:" + C1)) {
			Vbank.raw(port, ps9("TX02", "HELLO"));
			Vbank.raw(port, ps10("TX03", "HELLO"));
			String recorded = "";
			// Polls every 100 ms, up to 50 times, until both recorded stubs show the error values.
			for (int tries = 0; tries < 50 && !(recorded.contains("ABEND_ERROR") && recorded.contains("NOK_WITH_ERROR_ROLLBACK")); tries++) {
				Thread.sleep(100);
				recorded = String.join("", Vbank.texts(record));
			}
			assertTrue(recorded.contains(":responseType: NO_OK_ROLLBACK") && recorded.contains(":processControl: ABEND_ERROR")
					&& recorded.contains(":responseType: NOK_WITH_ERROR_ROLLBACK"), recorded);
		}
	}

	@Test
	void bodyThatIsNotUtf8ReachesStubsAsBase64() throws Exception {
		byte[] request = ps9("TX04", "ABC").getBytes(StandardCharsets.ISO_8859_1);
		// The last body byte becomes 0xff, which is not valid UTF-8, so the body cannot be read as
		// text.
		request[request.length - 1] = (byte) 0xff;
		try (Socket socket = new Socket("127.0.0.1", C1)) {
			socket.getOutputStream().write(request);
			// The expected body is base64 text, four characters for the three body bytes.
			assertEquals("<OH>26100000004200030</OH>QUL/", new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	void unknownHeaderTypeClosesWithoutReply() throws Exception {
		// Changing the header type from 26 to 27 gives a type with no parser; the connection
		// closes with nothing written.
		assertEquals("[closed]", Vbank.raw(C1, ps9("TX01", "HELLO").replace("<IH>26", "<IH>27")));
	}

	@Test
	void contractsRouteAnswersNotFoundForATypeWithoutParser() throws Exception {
		// type=none names no parser, so the contracts route answers 404.
		assertEquals(404, vbank.api("POST", "/api/default/c1/contracts?type=none", "TX01").statusCode());
	}

}

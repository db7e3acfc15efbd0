package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ims backends (IMS Connect framing: LL + IRM + segments) answering from stubs, from Nacar
 * contracts and from a real backend, through the started program.
 */
class ImsBackendTest {

	private static final int I1 = Vbank.freePort();
	private static final int REAL = Vbank.freePort();

	private static final byte NONE = 0x20;
	private static final byte ACK = 0x41;
	private static final int ACK_REQUIRED = 0x30;

	private static Vbank vbank;

	@BeforeAll
	static void start() throws Exception {
		// the workspace as Maven copied it from src/test/resources/ims
		Path workspace = Path.of(ImsBackendTest.class.getResource("/ims").toURI());
		vbank = new Vbank("-w", workspace.toString(), "-b", "i1=ims:" + I1, "-b", "real=ims:" + REAL,
				"-rb", "i1=ims://127.0.0.1:" + REAL, "-icp", "VB");
	}

	@AfterAll
	static void stop() {
		vbank.close();
	}

	@Test
	void rawStubAnswersThenAckGetsStatusAndPingIsAnswered() throws Exception {
		try (Connection ims = new Connection(I1)) {
			assertArrayEquals(data("RAW ANSWER", ACK_REQUIRED), ims.call(request(NONE, "TRANCODE", "ANY INPUT")));
			assertArrayEquals(rsm(40, 1), ims.call(request(ACK, "TRANCODE", "")));
			assertArrayEquals(data("HWSC0030I *PING RESPONSE*", 0x10), ims.call(request(NONE, "TRANCODE", "PING IMS_CONNECT")));
		}
	}

	@Test
	void nacarContractParsesTheRequestAndEncodesTheOutput() throws Exception {
		String header = "ACCOUNTS" + "0".repeat(54) + "USER0001";
		String input = " QP02" + header + "0".repeat(135) + "\u0001001000Ann\u00ff";
		try (Connection ims = new Connection(I1)) {
			String answer = text(ims.call(request(NONE, "ACCOUNTS", input)));
			String before = " QP02" + header + "0".repeat(34);
			String after = "00" + "ERR00042" + "0".repeat(80) + "01"
					+ "\u0001001000Ann\u0001002001ES01\u000100200210\u0001002001ES02\u000100200220\u0001003000USER0001\u00ff";
			assertTrue(Pattern.matches(Pattern.quote(before) + "\\d{9}" + Pattern.quote(after), answer.substring(8, answer.length() - 12)), answer);
			assertArrayEquals(rsm(40, 1), ims.call(request(ACK, "ACCOUNTS", "")));
		}
	}

	@Test
	void forwardRelaysDataStatusAndTheClientsAck() throws Exception {
		try (Connection ims = new Connection(I1)) {
			// the real backend answers with the client id it was given: the -icp prefix and a number
			assertArrayEquals(data("VB000000", ACK_REQUIRED), ims.call(request(NONE, "FORWARDS", "ANY INPUT")));
			// the real backend sends its status message only once the client's ACK reached it
			assertArrayEquals(rsm(4, 2), ims.call(request(ACK, "FORWARDS", "")));
		}
	}

	@Test
	void forwardRelaysADataSegmentShorterThanAStatusMarker() throws Exception {
		try (Connection ims = new Connection(I1)) {
			assertArrayEquals(data("OK", ACK_REQUIRED), ims.call(request(NONE, "SHORTANS", "ANY INPUT")));
			assertArrayEquals(rsm(40, 1), ims.call(request(ACK, "SHORTANS", "")));
		}
	}

	@Test
	void qp04RequestWithQp02InItsBodyIsParsed() throws Exception {
		String input = "ACCOUNTS QP04ACCOUNTS" + "0".repeat(54) + "USER0001" + "0".repeat(189) + "\u0001001000QP02\u00ff";
		try (Connection ims = new Connection(I1)) {
			String answer = text(ims.call(request(NONE, "ACCOUNTS", input)));
			assertTrue(answer.contains("ACCOUNTS QP04") && answer.contains("\u0001001000QP02\u0001002001ES01"), answer);
		}
	}

	@Test
	void requestRightAfterAForwardedExchangeIsAnsweredByTheStub() throws Exception {
		try (Connection ims = new Connection(I1)) {
			for (int i = 0; i < 30; i++) {
				ims.call(request(NONE, "FORWARDS", "ANY INPUT"));
				assertArrayEquals(rsm(4, 2), ims.call(request(ACK, "FORWARDS", "")));
				assertArrayEquals(data("RAW ANSWER", ACK_REQUIRED), ims.call(request(NONE, "TRANCODE", "ANY INPUT")), "round " + i);
				assertArrayEquals(rsm(40, 1), ims.call(request(ACK, "TRANCODE", "")));
			}
		}
	}

	@Test
	void contractsPostedThroughTheApi() throws Exception {
		String contract = "<N><NombreServicio>POSTEDTR</NombreServicio>"
				+ "<FormatosEntrada><V><I><Nombre>customer</Nombre><NumeroCampo>1</NumeroCampo></I></V></FormatosEntrada>"
				+ "<FormatosSalida><V><I><Nombre>echo</Nombre><NumeroCampo>7</NumeroCampo></I></V></FormatosSalida></N>";
		assertEquals(200, vbank.api("POST", "/api/default/i1/contracts?type=nacarHost", contract).statusCode());
		assertEquals(404, vbank.api("POST", "/api/default/nope/contracts?type=nacarHost", contract).statusCode());
		// no format is known for these types: refused
		assertEquals(500, vbank.api("POST", "/api/default/i1/contracts?type=apxHost", contract).statusCode());
		assertEquals(500, vbank.api("POST", "/api/default/i1/contracts?type=asoHost", contract).statusCode());
		try (Connection ims = new Connection(I1)) {
			String answer = text(ims.call(request(NONE, "POSTEDTR", " QP02" + "0".repeat(205) + "\u0001001000Bob\u00ff")));
			assertTrue(answer.endsWith("\u0001007000Bob\u00ff" + text(data("", ACK_REQUIRED)).substring(8)), answer);
		}
	}

	@Test
	void twoListFieldsInARowEachGetTheirOwnList() throws Exception {
		String lists = "<V><I><Nombre>a</Nombre><Campos><I><Nombre>x</Nombre><NumeroCampo>1</NumeroCampo><NumeroSubCampo>1</NumeroSubCampo></I></Campos></I>"
				+ "<I><Nombre>b</Nombre><Campos><I><Nombre>y</Nombre><NumeroCampo>2</NumeroCampo><NumeroSubCampo>2</NumeroSubCampo></I></Campos></I></V>";
		String contract = "<N><NombreServicio>TWOLISTS</NombreServicio><FormatosEntrada>" + lists + "</FormatosEntrada><FormatosSalida>" + lists + "</FormatosSalida></N>";
		assertEquals(200, vbank.api("POST", "/api/default/i1/contracts?type=nacarHost", contract).statusCode());
		try (Connection ims = new Connection(I1)) {
			String answer = text(ims.call(request(NONE, "TWOLISTS", " QP02" + "0".repeat(205) + "\u0001001001A\u0001002002B\u00ff")));
			assertTrue(answer.contains("\u0001001001A\u0001002002B\u00ff"), answer);
		}
	}

	@Test
	void connectionsToTheRealBackendGetDistinctClientIds() throws Exception {
		int port = Vbank.freePort();
		try (Vbank other = new Vbank("-w", Files.createTempDirectory("vbank-ims").toString(), "-b", "i2=ims:" + port, "-rb", "i2=ims://127.0.0.1:" + REAL, "-icp", "VB")) {
			Set<String> ids = new HashSet<>();
			List<Connection> open = new ArrayList<>();
			try {
				// 62 exchanges at once: more ids than the 61 digits of one place
				for (int i = 0; i < 62; i++) {
					open.add(new Connection(port));
					ids.add(text(open.get(i).call(request(NONE, "FORWARDS", "ANY INPUT"))));
				}
			} finally {
				for (Connection connection : open) {
					connection.close();
				}
			}
			assertEquals(62, ids.size());
		}
	}

	@Test
	void statusMessageAloneWhenTheStubGivesNoOutput() throws Exception {
		try (Connection ims = new Connection(I1)) {
			assertArrayEquals(rsm(8, 3), ims.call(request(NONE, "STATUSON", "ANY INPUT")));
		}
	}

	/**
	 * LL, the 80-byte IRM (28-byte fixed part, 52-byte user part), LLZZ + data, and for NONE
	 * messages the end-of-message segment.
	 */
	private static byte[] request(byte type, String transaction, String data) {
		byte[] content = data.getBytes(StandardCharsets.ISO_8859_1);
		int eom = type == NONE ? 4 : 0;
		ByteBuffer frame = ByteBuffer.allocate(4 + 80 + 4 + content.length + eom);
		frame.putInt(frame.capacity()).putShort((short) 80).put((byte) 1).put((byte) 0).put(field("MSG1"))
				.putShort((short) 0).putShort((short) 0).put((byte) 0).put((byte) 0).put((byte) 0x10).put((byte) 1)
				.put(field("CLIENT01"));
		frame.put((byte) 0).put((byte) 0x40).put((byte) 0).put(type).put(field(transaction)).put(field("IMSA"))
				.put(field("")).put(field("")).put(field("")).put(field(""));
		frame.putShort((short) (4 + content.length)).putShort((short) 0).put(content);
		if (eom > 0) {
			frame.putShort((short) 4).putShort((short) 0);
		}
		return frame.array();
	}

	private static byte[] field(String value) {
		return String.format("%-8s", value).getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * LL, LLZZ + data, then the complete status message with the given flags.
	 */
	private static byte[] data(String data, int csmFlags) {
		byte[] content = data.getBytes(StandardCharsets.ISO_8859_1);
		return ByteBuffer.allocate(8 + content.length + 12).putInt(8 + content.length + 12)
				.putShort((short) (4 + content.length)).putShort((short) 0).put(content)
				.putShort((short) 12).put((byte) csmFlags).put((byte) 0x02).put("*CSMOKY*".getBytes(StandardCharsets.ISO_8859_1))
				.array();
	}

	private static byte[] rsm(int returnCode, int reasonCode) {
		return ByteBuffer.allocate(24).putInt(24).putShort((short) 20).put((byte) 0).put((byte) 0)
				.put("*REQSTS*".getBytes(StandardCharsets.ISO_8859_1)).putInt(returnCode).putInt(reasonCode).array();
	}

	private static String text(byte[] frame) {
		return new String(frame, StandardCharsets.ISO_8859_1);
	}

	/**
	 * A client connection that sends frames and reads one length-framed answer, the length an int
	 * after lengthOffset bytes and counting the whole frame (MqBackendTest uses it too).
	 */
	static class Connection implements AutoCloseable {

		final Socket socket;
		final DataInputStream in;
		private final int lengthOffset;

		Connection(int port) throws IOException {
			this(port, 0);
		}

		Connection(int port, int lengthOffset) throws IOException {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(5000);
			in = new DataInputStream(socket.getInputStream());
			this.lengthOffset = lengthOffset;
		}

		void send(byte[] frame) throws IOException {
			socket.getOutputStream().write(frame);
		}

		byte[] call(byte[] frame) throws IOException {
			send(frame);
			byte[] head = in.readNBytes(lengthOffset);
			int length = in.readInt();
			byte[] answer = new byte[length];
			ByteBuffer.wrap(answer).put(head).putInt(length);
			in.readFully(answer, lengthOffset + 4, length - lengthOffset - 4);
			return answer;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}

	}

}

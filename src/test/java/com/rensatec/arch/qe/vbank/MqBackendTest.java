package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * mq backends (TSH frames of a client's MQ conversation) answering by themselves, from stubs through
 * host contracts, and from a real queue manager, through the started program.
 */
class MqBackendTest {

	private static final int M1 = Vbank.freePort();
	private static final int REAL = Vbank.freePort();

	private static final int INITIAL_DATA = 0x01, USERID_DATA = 0x08, CONN = 0x81, OPEN = 0x83, INQ = 0x89,
			CLOSE = 0x84, CMIT = 0x8A, BACK = 0x8B, SPI = 0x8C, PUT = 0x86, REQUEST_MSGS = 0x0E, ASYNC_MESSAGE = 0x0D;

	private static final String HEADER = "0".repeat(54) + "USER0001" + "0".repeat(135);

	private static Vbank vbank;

	@BeforeAll
	static void start() throws Exception {
		// the workspace as Maven copied it from src/test/resources/mq
		Path workspace = Path.of(MqBackendTest.class.getResource("/mq").toURI());
		vbank = new Vbank("-w", workspace.toString(), "-b", "m1=mq:" + M1, "-b", "real=mq:" + REAL,
				"-rb", "m1=127.0.0.1:" + REAL);
	}

	@AfterAll
	static void stop() {
		vbank.close();
	}

	@Test
	void conversationIsAnswered() throws Exception {
		try (ImsBackendTest.Connection mq = new ImsBackendTest.Connection(M1, 4)) {
			byte[] initial = initialData();
			byte[] echo = mq.call(initial);
			assertArrayEquals(Arrays.copyOf(initial, initial.length - 48), Arrays.copyOf(echo, echo.length - 48));
			assertTrue(text(echo).substring(echo.length - 48).matches("QM1_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d +"), text(echo));
			// user id data gets no reply: the next answer is the CONN reply
			mq.send(frame(USERID_DATA, new B().t("UID", 4).t("USER1", 12).z(116).done()));
			assertEquals(0x91, segment(mq.call(frame(CONN, new B().i(0x138, 0, 0, 0).t("QM1", 48).t("APP", 28).i(28).z(32).i(3, 0)
					.t("FCNO", 4).i(1, 0).t("PROD1", 12).t("QM1_ID", 48).z(4).t("USER1", 8).done()))));
			byte[] opened = mq.call(open(32));
			assertEquals(0x93, segment(opened));
			assertEquals(2, body(opened).getInt(12));
			assertEquals(4, body(mq.call(open(0x2020))).getInt(12));
			byte[] inquired = mq.call(frame(INQ, new B().i(0, 0, 0, 2).i(3, 3, 96).i(31, 32, 2).done()));
			assertEquals(0x99, segment(inquired));
			assertEquals(819, body(inquired).getInt(16 + 12 + 12 + 8));
			assertEquals(0x94, segment(mq.call(frame(CLOSE, new B().i(0, 0, 0, 2).i(0).done()))));
			assertEquals(0x9A, segment(mq.call(frame(CMIT, new B().i(0, 0, 0, 0).done()))));
			assertEquals(0x9B, segment(mq.call(frame(BACK, new B().i(0, 0, 0, 0).done()))));
			byte[] queried = mq.call(frame(SPI, new B().i(0, 0, 0, 0).i(1, 1, 256).done()));
			assertEquals(0x9C, segment(queried));
			assertEquals(16 + 12 + 12 + 216, body(queried).remaining());
		}
	}

	@Test
	void putIsAnsweredFromTheStubThroughTheContract() throws Exception {
		try (ImsBackendTest.Connection mq = new ImsBackendTest.Connection(M1, 4)) {
			byte[] putReply = mq.call(put("TRX1", " QP02TRX1    " + HEADER + "\u0001001000Ann\u00ff"));
			byte[] msgId = Arrays.copyOfRange(putReply, 36 + 16 + 48, 36 + 16 + 72);
			byte[] async = mq.call(frame(REQUEST_MSGS, new B().z(64).b(msgId).done()));
			assertEquals(ASYNC_MESSAGE, segment(async));
			// correlId of the descriptor, after the 65 bytes of the async message options
			assertArrayEquals(msgId, Arrays.copyOfRange(async, 36 + 65 + 72, 36 + 65 + 96));
			String output = " QP02TRX1    " + HEADER.substring(0, 62) + "0".repeat(34) + "\\d{9}"
					+ "00" + "0".repeat(88) + "01" + "\u0001001000Ann\u0001002000USER0001";
			assertTrue(Pattern.compile(Pattern.quote(new String(new byte[] { 0, (byte) 247, 0, 0 }, StandardCharsets.ISO_8859_1) + "TRX1    ")
					+ output.replace("\\d{9}", "\\E\\d{9}\\Q").replaceFirst("^", "\\\\Q") + "\\E" + Pattern.quote("\0\0\0") + "$", Pattern.DOTALL)
					.matcher(text(async)).find(), text(async));
			// the stub's next action, close, runs once the answer went out
			assertEquals(-1, mq.in.read());
		}
	}

	@Test
	void requestMessagesBeforeTheResponseWaitForItAndOtherHeadersKeepTheTransaction() throws Exception {
		try (ImsBackendTest.Connection mq = new ImsBackendTest.Connection(M1, 4)) {
			// the stub answers after 500 ms
			byte[] putReply = mq.call(put("TRX2", "TRX2     QP04" + "0".repeat(259) + "\u0001001000Ann\u00ff"));
			byte[] async = mq.call(frame(REQUEST_MSGS, new B().z(64).b(Arrays.copyOfRange(putReply, 36 + 16 + 48, 36 + 16 + 72)).done()));
			assertEquals(ASYNC_MESSAGE, segment(async));
			assertTrue(text(async).contains("TRX2    TRX2     QP04" + "0".repeat(158)), text(async));
			assertTrue(text(async).endsWith("01\u0001001000LATE\0\0\0"), text(async));
			assertEquals(-1, mq.in.read());
		}
	}

	@Test
	void forwardPlaysTheConversationAgainstTheRealQueueManagerAndRelaysTheAnswerOnce() throws Exception {
		// a second conversation must not find the first one's state
		for (String customer : new String[] { "Ann", "Bob" }) {
			try (ImsBackendTest.Connection mq = new ImsBackendTest.Connection(M1, 4)) {
				mq.call(initialData());
				mq.call(spiOpen(1, "Q.REQUEST"));
				mq.call(spiOpen(2, "Q.REPLY"));
				byte[] putReply = mq.call(put("FWD1", " QP02FWD1    " + HEADER + "\u0001001000" + customer + "\u00ff"));
				byte[] msgId = Arrays.copyOfRange(putReply, 36 + 16 + 48, 36 + 16 + 72);
				byte[] async = mq.call(frame(REQUEST_MSGS, new B().z(64).b(msgId).done()));
				assertEquals(ASYNC_MESSAGE, segment(async));
				assertArrayEquals(msgId, Arrays.copyOfRange(async, 36 + 65 + 72, 36 + 65 + 96));
				assertTrue(text(async).endsWith("\u0001001000" + customer + "\0\0\0"), text(async));
				mq.socket.setSoTimeout(1000);
				assertThrows(SocketTimeoutException.class, () -> mq.in.readInt());
			}
		}
	}

	@Test
	void aFrameTheDecoderRefusesIsDroppedAndTheNextIsAnswered() throws Exception {
		try (ImsBackendTest.Connection mq = new ImsBackendTest.Connection(M1, 4)) {
			byte[] unknownStruct = frame(CMIT, new B().i(0, 0, 0, 0).done());
			unknownStruct[3] = 'X';
			mq.send(unknownStruct);
			mq.send(frame(0x7F, new B().i(0, 0, 0, 0).done()));
			assertEquals(0x9A, segment(mq.call(frame(CMIT, new B().i(0, 0, 0, 0).done()))));
		}
	}

	private static byte[] initialData() {
		return frame(false, INITIAL_DATA, new B().t("ID", 4).by(0x0a, 0x26, 0, 0).s(0, 0).i(32758, 104857600, 0).t("CH1", 20)
				.by(0x51, 0).s(819).t("QM1", 48).i(1).s(106).by(0, 0).s(255).z(16).s(0).i(5, 10).by(0, 0).s(0).i(0, 0, 1)
				.t("PROD1", 12).t("OLD_ID", 48).done());
	}

	private static byte[] open(int options) {
		return frame(OPEN, new B().i(0, 0, 0, 0).t("OD", 4).i(1, 1).t("Q.REQUEST", 48).t("", 48).t("AMQ.*", 48).t("", 12)
				.i(options).t("FOPA", 4).i(1, 28, -1, -1, 0).t("IMM0", 4).done());
	}

	private static byte[] spiOpen(int lpiVersion, String queue) {
		return frame(SPI, new B().i(0, 0, 0, 0).i(12, 1, 444).t("SPOU", 4).i(1, 12).t("SPOI", 4).i(1, 444)
				.t("LPOO", 4).i(1, lpiVersion, 0, -1, -1, -1, -1).z(12).t(queue, 32).i(0, 0).done());
	}

	/**
	 * API header, message descriptor (364 bytes), put options (128), 366, IMS header (84), LL ZZ,
	 * transaction and data.
	 */
	private static byte[] put(String transaction, String data) {
		byte[] content = data.getBytes(StandardCharsets.ISO_8859_1);
		return frame(PUT, new B().i(0, 0, 0, 4)
				.t("MD", 4).i(2, 0, 8, -1, 0, 273, 819).t("MQIMS", 8).i(0, 1).z(48).i(0).t("Q.REPLY", 48).t("QM1", 48)
				.t("USER1", 12).z(32).t("", 32).i(0).t("", 28).z(20).z(24).i(1, 0, 0, -1)
				.t("PMO", 4).i(1, 0, 0, 0, 0, 0, 0).t("", 96).i(366)
				.t("IIH", 4).i(1, 84, 0, 0).t("", 8).i(0).z(16).t("", 8).z(24).by(0, 0x31, 0, 0)
				.s(content.length + 12, 0).t(transaction, 8).b(content).done());
	}

	private static byte[] frame(int segment, byte[] body) {
		return frame(true, segment, body);
	}

	/**
	 * "TSHM" (conversation and request ids, byte order) or "TSH " (byte order), the length, then
	 * the segment type, flags, LUW id, encoding, CCSID and reserved (19 bytes) before the body.
	 */
	private static byte[] frame(boolean tshm, int segment, byte[] body) {
		B frame = new B().t(tshm ? "TSHM" : "TSH", 4).i(8 + (tshm ? 9 : 1) + 19 + body.length);
		if (tshm) {
			frame.i(1, 1);
		}
		return frame.by(1, segment, 0x30, 0).z(8).i(0x111).s(819, 0).b(body).done();
	}

	private static int structLength(byte[] frame) {
		return frame[3] == 'M' ? 9 : 1;
	}

	private static int segment(byte[] frame) {
		return frame[8 + structLength(frame)] & 0xFF;
	}

	private static ByteBuffer body(byte[] frame) {
		int start = 8 + structLength(frame) + 19;
		return ByteBuffer.wrap(frame, start, frame.length - start).slice();
	}

	private static String text(byte[] frame) {
		return new String(frame, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Big-endian fields: text padded with spaces, ints, shorts, bytes, zeros.
	 */
	private static final class B {

		private final ByteBuffer buffer = ByteBuffer.allocate(4096);

		B t(String text, int width) {
			buffer.put(String.format("%-" + width + "s", text).getBytes(StandardCharsets.ISO_8859_1));
			return this;
		}

		B i(int... values) {
			Arrays.stream(values).forEach(buffer::putInt);
			return this;
		}

		B s(int... values) {
			Arrays.stream(values).forEach(value -> buffer.putShort((short) value));
			return this;
		}

		B by(int... values) {
			Arrays.stream(values).forEach(value -> buffer.put((byte) value));
			return this;
		}

		B z(int count) {
			buffer.put(new byte[count]);
			return this;
		}

		B b(byte[] bytes) {
			buffer.put(bytes);
			return this;
		}

		byte[] done() {
			return Arrays.copyOf(buffer.array(), buffer.position());
		}

	}

}

/*
 * Starts one vBank with two soap backends, ws and real, whose stubs are written into a temporary
 * workspace. ws forwards any call that no stub answers to real's port. Tests send envelopes or
 * plain GETs to ws and tell, from the status, headers and body, which stub answered or whether
 * real did.
 */
package com.rensatec.arch.qe.vbank;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * soap backends answering from stubs, and forwarding to a real service (a second soap backend of
 * the same program stands in for it).
 */
class SoapBackendTest {

	/**
	 * Picked when the class loads, so the ports are known before start passes them on.
	 */
	private static final int WS = Vbank.freePort();
	private static final int REAL = Vbank.freePort();

	/**
	 * YAML documents split by "---". An ACME request gets the price from the first stub and any
	 * other symbol the fault of the second. ':status', ':headers' and ':body' set the parts of an
	 * answer. Only real has a GetRate stub, so that answer must come through forwarding.
	 */
	private static final String STUBS = String.join("\n",
			"when: {backend: ws, path: /ws/quote, operation: GetQuote, match: {body.symbol: ACME}}",
			"then:",
			"  - return: '<Envelope><Body><GetQuoteResponse><price>12.5</price></GetQuoteResponse></Body></Envelope>'",
			"---",
			"when: {backend: ws, path: /ws/quote, operation: GetQuote}",
			"then:",
			"  - return: {':status': 500, ':body': '<Envelope><Body><Fault>unknown symbol</Fault></Body></Envelope>'}",
			"---",
			"when: {backend: ws, path: /ws/quote, method: GET}",
			"then:",
			"  - return: '<definitions name=\"Quote\"/>'",
			"---",
			"when: {backend: real, path: /ws/quote, operation: GetRate}",
			"then:",
			"  - return: {':headers': {X-Real: 'yes'}, ':body': '<Envelope><Body><GetRateResponse>0.9</GetRateResponse></Body></Envelope>'}",
			"");

	private static Vbank vbank;

	@BeforeAll
	static void start() throws Exception {
		Path workspace = Files.createTempDirectory("vbank-soap");
		Files.createDirectories(workspace.resolve("stubs"));
		Files.writeString(workspace.resolve("stubs/soap.yml"), STUBS);
		// The -rb option sends ws calls that no stub answers to real's port.
		vbank = new Vbank("-w", workspace.toString(), "-b", "ws=soap:" + WS, "-b", "real=soap:" + REAL,
				"-rb", "ws=http://127.0.0.1:" + REAL);
	}

	@AfterAll
	static void stop() {
		vbank.close();
	}

	private static String envelope(String body) {
		// Wraps the body in a SOAP 1.1 envelope; the operation is the q:-prefixed element, and the
		// stubs name it without the prefix.
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:q=\"urn:quote\">"
				+ "<soapenv:Header/><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	private static HttpResponse<String> post(String path, String body) throws Exception {
		return Vbank.HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + WS + path))
				.header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void operationStubAnswersWithItsEnvelope() throws Exception {
		HttpResponse<String> response = post("/ws/quote", envelope("<q:GetQuote><q:symbol>ACME</q:symbol></q:GetQuote>"));
		assertEquals(200, response.statusCode());
		// The stub's answer comes back with the content type of the request.
		assertEquals("text/xml; charset=utf-8", response.headers().firstValue("Content-Type").orElse(null));
		assertEquals("<Envelope><Body><GetQuoteResponse><price>12.5</price></GetQuoteResponse></Body></Envelope>", response.body());
	}

	@Test
	void matchOnBodyValuesSelectsAmongStubs() throws Exception {
		HttpResponse<String> response = post("/ws/quote", envelope("<q:GetQuote><q:symbol>ZZZ</q:symbol></q:GetQuote>"));
		assertEquals(500, response.statusCode());
		assertEquals("<Envelope><Body><Fault>unknown symbol</Fault></Body></Envelope>", response.body());
	}

	@Test
	void wsdlByPathAndMethod() throws Exception {
		// the GetQuote stubs, which name no method, are met first and must not fail on a body-less request
		HttpResponse<String> response = Vbank.call("GET", "http://127.0.0.1:" + WS + "/ws/quote?wsdl", null);
		assertEquals(200, response.statusCode());
		assertEquals("<definitions name=\"Quote\"/>", response.body());
	}

	@Test
	void unmatchedCallIsForwardedToTheRealService() throws Exception {
		// ws has no GetRate stub, so the call goes to real; the X-Real header shows it was real
		// that answered.
		String request = envelope("<q:GetRate><q:from>EUR</q:from></q:GetRate>");
		HttpResponse<String> response = post("/ws/quote", request);
		assertEquals(200, response.statusCode());
		assertEquals("yes", response.headers().firstValue("X-Real").orElse(null));
		assertEquals("<Envelope><Body><GetRateResponse>0.9</GetRateResponse></Body></Envelope>", response.body());
	}

	@Test
	void emptyBodyIsTakenAsNoOperation() throws Exception {
		// A GET whose envelope has an empty Body matches the GET stub, not the GetQuote stubs.
		assertEquals("<definitions name=\"Quote\"/>", Vbank.call("GET", "http://127.0.0.1:" + WS + "/ws/quote", envelope("")).body());
	}

	@Test
	void bodyThatIsNotXmlClosesTheConnection() throws Exception {
		// Three bytes that are not XML, sent as a POST, end with the connection closed and no HTTP
		// answer.
		assertEquals("[closed]", Vbank.raw(WS, "POST /ws/quote HTTP/1.1\r\nContent-Length: 3\r\n\r\nnot"));
	}

}

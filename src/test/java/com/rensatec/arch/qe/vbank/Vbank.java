package com.rensatec.arch.qe.vbank;

import com.rensatec.arch.qe.vbank.application.VbankApplication;
import com.simplyti.service.Server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The real program started in-process on a free API port, with a plain HTTP client.
 */
final class Vbank implements AutoCloseable {

	static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	final int apiPort = freePort();
	final Server server;

	Vbank(String... args) {
		List<String> all = new ArrayList<>(Arrays.asList(args));
		all.addAll(List.of("-p", String.valueOf(apiPort)));
		server = VbankApplication.start(new VbankBoot(), all.toArray(new String[0]));
	}

	static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	HttpResponse<String> api(String method, String path, String body) throws Exception {
		return call(method, "http://127.0.0.1:" + apiPort + path, body);
	}

	static HttpResponse<String> call(String method, String url, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.build();
		return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Override
	public void close() {
		VbankApplication.stop(server);
	}

}

package com.rensatec.arch.qe.vbank;

import com.rensatec.arch.qe.vbank.application.VbankApplication;
import com.simplyti.service.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The real program started in-process on a free API port, with a plain HTTP client.
 */
final class Vbank implements AutoCloseable {

	static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	/**
	 * TLS that accepts any server certificate, for the self-signed ones of the tests.
	 */
	static final SSLContext TRUST_ALL = trustAll();

	final int apiPort = freePort();
	final Server server;

	Vbank(String... args) {
		List<String> all = new ArrayList<>(Arrays.asList(args));
		all.addAll(List.of("-p", String.valueOf(apiPort)));
		server = VbankApplication.start(new VbankBoot(), all.toArray(new String[0]));
	}

	/**
	 * A copy of the test workspace (src/test/resources/workspace) in a new temporary folder.
	 */
	static Path workspace() throws Exception {
		Path source = Path.of(Vbank.class.getResource("/workspace").toURI());
		Path target = Files.createTempDirectory("vbank-ws");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return target;
	}

	/**
	 * The text of each file in the folder; none while the folder does not exist.
	 */
	static List<String> texts(Path folder) throws IOException {
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		List<String> texts = new ArrayList<>();
		try (Stream<Path> files = Files.list(folder)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				texts.add(Files.readString(file));
			}
		}
		return texts;
	}

	/**
	 * Sends raw bytes and reads until the server closes the connection or 3 s pass; the answer ends
	 * with "[closed]" when the server closed it.
	 */
	static String raw(int port, String request) throws Exception {
		return raw(new Socket("127.0.0.1", port), request);
	}

	static String raw(Socket connected, String request) throws Exception {
		try (Socket socket = connected) {
			socket.setSoTimeout(3000);
			socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			try {
				for (int read; (read = socket.getInputStream().read(buffer)) >= 0;) {
					answer.write(buffer, 0, read);
				}
				answer.write("[closed]".getBytes(StandardCharsets.UTF_8));
			} catch (SocketTimeoutException e) {
				// still open
			}
			return answer.toString(StandardCharsets.UTF_8);
		}
	}

	private static SSLContext trustAll() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			return context;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The program in a JVM of its own, once its API answers on the port given with -p.
	 */
	static Process process(int apiPort, File output, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-exports", "java.base/sun.security.x509=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				VbankBoot.class.getName(), "-p", String.valueOf(apiPort)));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		for (int tries = 0; tries < 300; tries++) {
			try {
				call("GET", "http://127.0.0.1:" + apiPort + "/api/namespaces", null);
				return process;
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		process.destroyForcibly();
		throw new IllegalStateException("vBank did not start");
	}

	/**
	 * The ports handed out so far: each is closed again at once, so it could be picked twice.
	 */
	private static final Set<Integer> HANDED_OUT = ConcurrentHashMap.newKeySet();

	/**
	 * A free port below the ephemeral ports (32768 and up), so neither a client connection nor a server bound to port 0 takes it
	 * before vBank binds it.
	 */
	static int freePort() {
		while (true) {
			int port = ThreadLocalRandom.current().nextInt(10000, 32768);
			try (ServerSocket socket = new ServerSocket(port)) {
				if (HANDED_OUT.add(port)) {
					return port;
				}
			} catch (IOException e) {
				// taken, try another one
			}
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

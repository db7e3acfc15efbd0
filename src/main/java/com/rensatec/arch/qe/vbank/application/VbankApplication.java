/*
 * Reads the command line into the option fields of a subclass instance, builds a Guice-based
 * server from the modules that configureModules returns, starts it and makes TERM and INT run the
 * pre-stop hooks before the server stops. The parse must come first, since defaultModules and the
 * subclass modules read the option fields. Nested picocli converters turn option strings into port
 * ranges and backend addresses. Static helpers read PEM keys and certificates, and the locator
 * helpers split session-locator strings for subclasses.
 */
package com.rensatec.arch.qe.vbank.application;

import com.rensatec.arch.qe.vbank.PortRange;
import com.rensatec.arch.qe.vbank.agent.AgentModule;
import com.rensatec.arch.qe.vbank.basic.DefaultResponseProviderModule;
import com.rensatec.arch.qe.vbank.cics.CICSModule;
import com.rensatec.arch.qe.vbank.http.HttpModule;
import com.rensatec.arch.qe.vbank.http.HttpProtocolConfig;
import com.rensatec.arch.qe.vbank.httpinvoker.HttpInvokerModule;
import com.rensatec.arch.qe.vbank.ldap.LDAPModule;
import com.rensatec.arch.qe.vbank.ims.IMSModule;
import com.rensatec.arch.qe.vbank.mq.MQModule;
import com.rensatec.arch.qe.vbank.proxy.BackendAddress;
import com.rensatec.arch.qe.vbank.proxy.BackendProxyAuth;
import com.rensatec.arch.qe.vbank.proxy.BackendProxyOptions;
import com.rensatec.arch.qe.vbank.recorder.RecorderModule;
import com.rensatec.arch.qe.vbank.sessions.InjectBackendSession;
import com.rensatec.arch.qe.vbank.soap.SoapModule;
import com.rensatec.arch.qe.vbank.stub.StubResponseProviderModule;
import com.rensatec.arch.qe.vbank.tcp.TcpModule;
import com.google.common.collect.Lists;
import com.google.inject.Module;
import com.simplyti.service.Server;
import com.simplyti.service.builder.di.StartStopLoop;
import com.simplyti.service.builder.di.guice.GuiceService;
import com.simplyti.service.builder.di.guice.ServiceBuilder;
import com.simplyti.service.clients.Address;
import com.simplyti.service.hook.ServerPreStopHook;

import io.netty.channel.EventLoop;
import io.netty.handler.codec.http.cors.CorsConfigBuilder;
import io.netty.util.concurrent.Future;

import static io.netty.handler.codec.http.HttpMethod.DELETE;
import static io.netty.handler.codec.http.HttpMethod.GET;
import static io.netty.handler.codec.http.HttpMethod.HEAD;
import static io.netty.handler.codec.http.HttpMethod.OPTIONS;
import static io.netty.handler.codec.http.HttpMethod.PATCH;
import static io.netty.handler.codec.http.HttpMethod.POST;
import static io.netty.handler.codec.http.HttpMethod.PUT;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.logging.log4j.Logger;

import sun.misc.Signal;
import sun.misc.SignalHandler;

import picocli.CommandLine;
import picocli.CommandLine.ITypeConverter;
import picocli.CommandLine.Option;
import picocli.CommandLine.UseDefaultConverter;

/**
 * The start of vBank: reads the command line, builds the modules and runs the server until the
 * JVM stops. Subclasses add the modules that depend on their own options.
 */
public abstract class VbankApplication {

	/**
	 * Given by the subclass; start uses it only for the startup message.
	 */
	private final Logger log;

	@Option(names = { "-p", "--api-port" }, description = "Port of the REST API (default: ${DEFAULT-VALUE})", defaultValue = "8080")
	protected int apiPort;

	@Option(names = { "-w", "--workspace" }, description = "Workspace folder of the default namespace (stubs/, data/)")
	protected Path baseDirectory;

	@Option(names = { "-wr", "--workspace-wait-retries" }, description = "Times to look for a missing workspace before failing (default: ${DEFAULT-VALUE}: read at once)", defaultValue = "0")
	protected int baseDirectoryWaitRetries;

	@Option(names = { "-wd", "--workspace-wait-delay" }, description = "Milliseconds between those looks (default: ${DEFAULT-VALUE})", defaultValue = "1000")
	protected long baseDirectoryWaitDelay;

	/**
	 * PortRangeConverter turns the default "20000-20999" into PortRange(20000, 20999).
	 */
	@Option(names = { "-pr", "--port-range" }, description = "Ports <min>-<max> for backends created without a port (default: ${DEFAULT-VALUE})", defaultValue = "20000-20999", converter = PortRangeConverter.class)
	protected PortRange portRange;

	@Option(names = { "-v", "--verbose" }, description = "Logs the traffic of every backend connection")
	protected boolean verbose;

	@Option(names = { "-k", "--private-key" }, description = "PEM private key (PKCS#8) of the TLS backends")
	protected Path privatekey;

	@Option(names = { "-c", "--certificate" }, description = "PEM certificate chain of the TLS backends")
	protected Path cert;

	/**
	 * A picocli map option repeated as -sl <backend>=<locators>; getBackendSessionLocators splits
	 * each value at ';'.
	 */
	@Option(names = { "-sl", "--session-locators" }, description = "Session locators of a backend <backend>=<locator>[;<locator>...]")
	protected Map<String, String> backendSessionLocators;

	/**
	 * Example: "b=loc|re|cl;loc2" gives backend b two InjectBackendSession values, the first with
	 * both optional regexes and the second with neither.
	 */
	@Option(names = { "-isl", "--inject-session-locators" }, description = "Inject session locators of a backend <backend>=<locator>[|<replacementRegex>[|<contentLocationRegex>]][;...]")
	protected Map<String, String> injectedBackendSessionLocators;

	/**
	 * For a Map option picocli takes the first converter for keys and the second for values, so
	 * keys stay plain strings and only values go through BackendAddressConverter.
	 */
	@Option(names = { "-rb", "--real-backend" }, description = "Real backend to forward to <backend>=[<scheme>://][<user>:<password>@]<host>[:<port>][/<uri>][?<option>[=<value>]&...]", converter = { UseDefaultConverter.class, BackendAddressConverter.class })
	protected Map<String, BackendAddress> proxies;

	@Option(names = { "-bp", "--backend-proxy" }, description = "Proxy to reach a real backend through <backend>=(http|socks5)://[<user>:<password>@]<host>[:<port>]", converter = { UseDefaultConverter.class, BackendProxyConverter.class })
	protected Map<String, BackendAddress> backendProxies;

	@Option(names = { "-r", "--record" }, description = "Records the answers of real backends as stubs")
	protected boolean record;

	/**
	 * Starts as an empty list so that defaultModules can stream it when -cors is not given.
	 */
	@Option(names = { "-cors", "--cors" }, split = ",", description = "Backends that answer CORS requests from any origin <backend>[,<backend>...]")
	protected List<String> corsBackends = Collections.emptyList();

	@Option(names = { "-dr", "--default-response" }, description = "When nothing answers a request: default (the protocol's default answer), close (close the connection) or none (default: ${DEFAULT-VALUE})", defaultValue = "default")
	protected String defaultResponse;

	@Option(names = { "-cka", "--cics-keep-alive" }, description = "cics backends keep the connection open after each reply")
	protected boolean cicsKeepAlive;

	@Option(names = { "-icp", "--ims-client-id-prefix" }, description = "Prefix of the client ids the ims backends give their connections to real backends (default: the clients' own ids)")
	protected String imsClientIdPrefix;

	protected VbankApplication(Logger log) {
		this.log = log;
	}

	/**
	 * All the modules to run, defaultModules() among them.
	 */
	protected abstract List<Module> configureModules();

	/**
	 * The HttpModule map gives each CORS backend a config that accepts any origin, any request
	 * header and the seven listed methods. The merge function keeps the first entry, so "-cors
	 * a,a" does not make toMap throw on the duplicate key.
	 */
	protected List<Module> defaultModules() {
		return Lists.newArrayList(
				new HttpModule(corsBackends.stream().collect(Collectors.toMap(backend -> backend,
						backend -> new HttpProtocolConfig(CorsConfigBuilder.forAnyOrigin().allowedRequestHeaders("*")
								.allowedRequestMethods(GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS).build()), (a, b) -> a))),
				new HttpInvokerModule(),
				new SoapModule(),
				new CICSModule(cicsKeepAlive),
				new AgentModule(),
				new LDAPModule(),
				new IMSModule(imsClientIdPrefix),
				new MQModule(),
				new TcpModule(),
				new StubResponseProviderModule(),
				new RecorderModule(record),
				new DefaultResponseProviderModule(defaultResponse));
	}

	/**
	 * Parses the arguments and starts the server. Returns null when only help or version was asked
	 * for.
	 */
	public static Server start(VbankApplication app, String... args) {
		CommandLine commandLine = new CommandLine(app);
		try {
			// Fills the annotated fields of app; configureModules runs after this and reads them.
			commandLine.parseArgs(args);
		} catch (CommandLine.ParameterException e) {
			// Prints the message and the usage to the error stream before failing, so the user
			// sees which argument was rejected.
			commandLine.getErr().println(e.getMessage());
			commandLine.usage(commandLine.getErr());
			throw new InitializationException("Invalid arguments", e);
		}
		// True when help or version was asked for; picocli has already printed it, and nothing is
		// started.
		if (CommandLine.printHelpIfRequested(commandLine.getParseResult())) {
			return null;
		}
		// The REST API listens on apiPort; the backend modules are added next.
		ServiceBuilder builder = GuiceService.builder().withName("vBank").withLog4J2Logger()
				.withListener().port(app.apiPort).end();
		// configureModules() starts from defaultModules(), as VbankBoot's does
		app.configureModules().forEach(builder::withModule);
		Server server = builder.build();
		// Blocks until the start attempt completes, whether it succeeds or fails.
		Future<Server> started = server.start().awaitUninterruptibly();
		if (!started.isSuccess()) {
			// Stops whatever had started before the failure, then reports the cause of the start
			// failure.
			server.stop().awaitUninterruptibly();
			throw new InitializationException("Cannot start vBank", started.cause());
		}
		app.log.info("vBank started, REST API on port {}", app.apiPort);
		// In place of the server's own handlers, which stop it from a JVM shutdown hook: the
		// pre-stop hooks must run first, and the server cannot stop inside a JVM shutdown.
		SignalHandler stop = signal -> stop(server);
		Signal.handle(new Signal("TERM"), stop);
		Signal.handle(new Signal("INT"), stop);
		return server;
	}

	/**
	 * Runs the pre-stop hooks, then stops the server.
	 */
	public static void stop(Server server) {
		// A server whose stop has already completed is left alone, so the hooks do not run against
		// it a second time.
		if (server.stopFuture().isDone()) {
			return;
		}
		// The hooks run on the event loop that the service builder binds for start and stop.
		EventLoop loop = server.instanceAnnotatedWith(EventLoop.class, StartStopLoop.class);
		// Each hook's future is awaited before the next hook runs, and server.stop() comes only
		// after the last one.
		server.instance(PreStopHooks.class).hooks.forEach(hook -> hook.executePreStop(loop).awaitUninterruptibly());
		server.stop().awaitUninterruptibly();
	}

	/**
	 * Lets stop fetch, through server.instance, the set of every ServerPreStopHook bound in the
	 * injector.
	 */
	static class PreStopHooks {

		private final Set<ServerPreStopHook> hooks;

		@Inject
		PreStopHooks(Set<ServerPreStopHook> hooks) {
			this.hooks = hooks;
		}

	}

	protected static PrivateKey getPrivateKey(Path file) {
		try {
			// The BEGIN and END markers are stripped, and the MIME decoder skips the line breaks
			// of the PEM body, leaving the PKCS#8 DER bytes.
			byte[] der = Base64.getMimeDecoder().decode(Files.readString(file, StandardCharsets.US_ASCII)
					.replaceAll("-----(BEGIN|END) PRIVATE KEY-----", ""));
			// The algorithm is not stored in PKCS#8 PEM here, so each KeyFactory is tried in turn
			// and the first one that accepts the bytes wins.
			for (String algorithm : new String[] { "RSA", "EC", "DSA" }) {
				try {
					return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
				} catch (InvalidKeySpecException e) {
					// not a key of this algorithm: try the next one
				}
			}
			// This exception is caught just below and wrapped like every other failure, so callers
			// only ever see InitializationException.
			throw new IllegalArgumentException("Unsupported private key, PKCS#8 RSA, EC or DSA expected");
		} catch (Exception e) {
			throw new InitializationException("Cannot read private key " + file, e);
		}
	}

	protected static List<X509Certificate> getCertificates(Path file) {
		try (InputStream in = Files.newInputStream(file)) {
			// Returns every certificate in the file, in file order, as a chain.
			return CertificateFactory.getInstance("X.509").generateCertificates(in).stream()
					.map(X509Certificate.class::cast).collect(Collectors.toList());
		} catch (Exception e) {
			throw new InitializationException("Cannot read certificates " + file, e);
		}
	}

	protected List<String> getBackendSessionLocators(Map<String, String> locators, String backend) {
		// A null map means the option was never given; either case yields an empty list rather
		// than null.
		if (locators == null || !locators.containsKey(backend)) {
			return Collections.emptyList();
		}
		// String.split drops trailing empty strings, so "a;b;" gives [a, b].
		return Lists.newArrayList(locators.get(backend).split(";"));
	}

	protected List<InjectBackendSession> getInjectBackendSessions(Map<String, String> locators, String backend) {
		return getBackendSessionLocators(locators, backend).stream().map(value -> {
			// The limit of 3 keeps any '|' after the second one inside the third part; for example
			// "loc|re" gives ("loc", Optional.of("re"), empty).
			String[] parts = value.split("\\|", 3);
			return new InjectBackendSession(parts[0], part(parts, 1), part(parts, 2));
		}).collect(Collectors.toList());
	}

	private static Optional<String> part(String[] parts, int index) {
		return parts.length > index ? Optional.of(parts[index]) : Optional.empty();
	}

	static class PortRangeConverter implements ITypeConverter<PortRange> {

		@Override
		public PortRange convert(String value) {
			// Both bounds are trimmed, so "20000 - 20999" is accepted; anything other than exactly
			// two parts is rejected.
			String[] range = value.split("-");
			if (range.length != 2) {
				throw new CommandLine.TypeConversionException("Port range must be <min>-<max>: " + value);
			}
			return new PortRange(Integer.parseInt(range[0].trim()), Integer.parseInt(range[1].trim()));
		}

	}

	static class BackendAddressConverter implements ITypeConverter<BackendAddress> {

		private static final Pattern ADDRESS = Pattern.compile(
				"^(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:([^:@/]*):([^@/]*)@)?([^:/?@]+)(?::(\\d+))?(/[^?]*)?(?:\\?(.*))?$");

		@Override
		public BackendAddress convert(String value) throws Exception {
			Matcher matcher = ADDRESS.matcher(value);
			if (!matcher.matches()) {
				throw new CommandLine.TypeConversionException("Address must be [scheme://][user:password@]host[:port][/uri]: " + value);
			}
			// Credentials exist only when a user:password@ part was given; the password may be
			// empty.
			BackendProxyAuth auth = matcher.group(2) == null ? null : new BackendProxyAuth(matcher.group(2), matcher.group(3));
			// -1 stands for "no port given".
			int port = matcher.group(5) == null ? -1 : Integer.parseInt(matcher.group(5));
			return new BackendAddress(matcher.group(1), new Address(matcher.group(4), port), auth, matcher.group(6), options(matcher.group(7)));
		}

		/**
		 * Each '&' option is split at its first '=' only. An option with no '=' is stored as a
		 * flag, and the client certificate and private key options are read from their files while
		 * the argument is being converted. Example: "a=1&tls" puts ("a", "1") and the flag "tls".
		 */
		private BackendProxyOptions options(String query) {
			BackendProxyOptions options = new BackendProxyOptions();
			if (query == null) {
				return options;
			}
			for (String option : query.split("&")) {
				String[] pair = option.split("=", 2);
				if (pair.length == 1) {
					options.put(pair[0]);
				} else if (BackendProxyOptions.CLIENT_CERTIFICATE.equals(pair[0])) {
					options.put(pair[0], getCertificates(Path.of(pair[1])));
				} else if (BackendProxyOptions.CLIENT_PRIVATE_KEY.equals(pair[0])) {
					options.put(pair[0], getPrivateKey(Path.of(pair[1])));
				} else {
					options.put(pair[0], pair[1]);
				}
			}
			return options;
		}

	}

	static class BackendProxyConverter extends BackendAddressConverter {

		@Override
		public BackendAddress convert(String value) throws Exception {
			BackendAddress address = super.convert(value);
			// A missing scheme leaves scheme() null, which fails this check as well, so the scheme
			// must be written out.
			if (!"http".equals(address.scheme()) && !"socks5".equals(address.scheme())) {
				throw new CommandLine.TypeConversionException("Backend proxy scheme must be http or socks5: " + value);
			}
			return address;
		}

	}

}

/*
 * Command-line entry point that picocli populates from options and that then assembles the Guice
 * modules for the server. configureModules turns the -b backend strings into Backend objects,
 * adding session locators and -bo options. It then passes them, with the key, certificates,
 * directory and port settings it reads from inherited fields, to VBankCloudModule. The proxy
 * response module is always appended, and a proxy server module is added only when -t is given.
 */
package com.rensatec.arch.qe.vbank;

import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.api.namespace.BackendOptions;
import com.rensatec.arch.qe.vbank.application.VbankApplication;
import com.rensatec.arch.qe.vbank.proxy.ProxyResponseProviderModule;
import com.rensatec.arch.qe.vbank.proxyserver.ProxyServerConfig;
import com.rensatec.arch.qe.vbank.proxyserver.ProxyServerModule;
import com.rensatec.arch.qe.vbank.sessions.InjectBackendSession;
import com.google.common.collect.Lists;
import com.google.inject.Module;
import com.simplyti.service.clients.proxy.Proxy;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;

/**
 * mixinStandardHelpOptions adds the standard picocli help and version options.
 */
@CommandLine.Command(name = "vBank", mixinStandardHelpOptions = true, version = "vBank 1.0.0")
public class VbankBoot extends VbankApplication {

	private static final Logger log = LogManager.getLogger(VbankBoot.class);

	@CommandLine.Option(names = {"-t", "--tunnel-proxy"}, description ="Configuration to startup vbank as proxy")
	private String proxy;

	/**
	 * Can be repeated to define several backends, for example api=http:8080:true.
	 */
	@CommandLine.Option(names = { "-b", "--backend" }, description ="Virtual backends <name>=<protocol>:<port>[:<sslEnabled>]")
	private Map<String, String> backends;

	@CommandLine.Option(names = { "-bo", "--backend-options" }, description ="Backend Options <backend>=<option1>[,<option2>]")
	private Map<String, String> backendOptions;

	public VbankBoot() {
		super(log);
	}
	
	public static void main(String... args) {
		start(new VbankBoot(),args);
	}

	/**
	 * Splits each value on colons: "http:8080:true" gives type http, port 8080, ssl true;
	 * "http:8080" gives ssl false; "http" gives a null port. A non-numeric port throws
	 * NumberFormatException, any third part other than "true" yields false, and with four or more
	 * parts ssl stays false.
	 */
	private Map<String, Backend> getParsedBackendsWithSessionLocators(Map<String, String> backends,
			Map<String, String> sessionLocators, Map<String, String> injectSessionLocators) {

		Map<String, Backend> parsedBackends = new HashMap<>();
		for (Map.Entry<String, String> entry : backends.entrySet()) {
			String backendKey = entry.getKey();
			String backendCommandParameter = entry.getValue();
			List<String> singleBackendSessionLocators = getBackendSessionLocators(sessionLocators, backendKey);
			List<InjectBackendSession> singleBackendInjectSessionLocators = getInjectBackendSessions(injectSessionLocators, backendKey);
			String[] split = backendCommandParameter.split(":");
			Boolean ssl = false;
			Integer backendPort = null;
			if (split.length == 3) {
				 ssl = Boolean.parseBoolean(split[2]);
			}
			if (split.length > 1) {
				backendPort = Integer.parseInt(split[1]);
			}
			String backendType = split[0];
			Backend backend = Backend.builder()
											.type(backendType)
											.port(backendPort)
											.ssl(ssl)
											.backendSessionLocators(singleBackendSessionLocators)
											.injectedBackendSessionLocators(singleBackendInjectSessionLocators)
											.options(parseOptions(backendOptions!=null ? backendOptions.getOrDefault(entry.getKey(),"") : ""))
											.build();
			parsedBackends.put(backendKey, backend);
		}
	    return parsedBackends;
	}

	/**
	 * The type part is upper-cased and must name a Proxy.ProxyType constant, otherwise valueOf
	 * throws; a value like x:1080 gives port 1080.
	 */
	private ProxyServerConfig parseProxy(String proxy) {
		String[] split = proxy.split(":");
		if (split.length == 2) {
			return ProxyServerConfig.builder().type(Proxy.ProxyType.valueOf(split[0].toUpperCase())).port(Integer.parseInt(split[1])).build();
		}
		throw new IllegalArgumentException("Proxy configuration must be of format <type>:<port>");
	}
	
	/**
	 * Each comma-separated part goes to BackendOptions.parse and null results are dropped; an
	 * empty string still yields one call, parse("").
	 */
	private List<BackendOptions> parseOptions(String value){
		return Stream.of(value.split(","))
					.map(BackendOptions::parse)
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
	}

	@Override
	protected List<Module> configureModules() {
		
		Map<String, Backend> parsedBackends = null;
		// Key and certificates are loaded only when their options are set; nulls make
		// VBankCloudModule use a self-signed certificate.
		PrivateKey key = privatekey != null ? getPrivateKey(privatekey) : null;
		List<X509Certificate> certs = cert != null ? getCertificates(cert) : null;
		if (backends!=null) {
			parsedBackends = getParsedBackendsWithSessionLocators(backends, backendSessionLocators, injectedBackendSessionLocators);
		}
		
		// Copied into a new ArrayList so more modules can be appended.
		List<Module> modules = Lists.newArrayList(defaultModules());
		modules.add(new VBankCloudModule(
				baseDirectory, 
				parsedBackends, 
				portRange,
				verbose,
				baseDirectoryWaitRetries,
				baseDirectoryWaitDelay,
				key,
				certs));
		
		modules.add(new ProxyResponseProviderModule(proxies, backendProxies));
		if (proxy!=null) {
			modules.add(new ProxyServerModule(parseProxy(proxy)));
		}
		
		return modules;
	}
	
}

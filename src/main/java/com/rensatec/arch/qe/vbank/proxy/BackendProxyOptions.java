/*
 * Mutable option map keyed by name, with typed readers for host-header rewriting, the client
 * certificate chain and the private key. Setters return this so calls can be chained.
 */
package com.rensatec.arch.qe.vbank.proxy;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.TreeMap;

public class BackendProxyOptions {

	/**
	 *  Backend proxy options.
	 */
	private static final String NO_HOST_HEADER_REWRITE = "no-host-header";
	public static final String CLIENT_CERTIFICATE = "client-certificate";
	public static final String CLIENT_PRIVATE_KEY = "client-private-key";

	private TreeMap<String, Object> options = new TreeMap<>();

	public Object get(String option) {
		return options.get(option);
	}

	/**
	 * The flag form stores Boolean true, which is the only value noHostHeaderRewrite accepts.
	 */
	public BackendProxyOptions put(String option) {
		return put(option, true);
	}

	public BackendProxyOptions put(String option, Object value) {
		options.put(option, value);
		return this;
	}
	
	public boolean noHostHeaderRewrite(){
		// Only a Boolean true disables rewriting; a String "true" or any other value leaves
		// rewriting on.
		return options.containsKey(NO_HOST_HEADER_REWRITE) && options.get(NO_HOST_HEADER_REWRITE) instanceof Boolean
				&& (Boolean) options.get(NO_HOST_HEADER_REWRITE);
	}
	
	public boolean rewriteHostHeader(){
		return !noHostHeaderRewrite();
	}

    public List<X509Certificate> clientCertificate() {
        // A value under this key that is not a List throws ClassCastException here. Null means no
        // client certificate is configured.
        return (List<X509Certificate>) options.get(CLIENT_CERTIFICATE);
    }

    public PrivateKey privateKey(){
        return (PrivateKey) options.get(CLIENT_PRIVATE_KEY);
    }
}

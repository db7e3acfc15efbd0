/*
 * Holds an optional Netty CorsConfig, and CORS counts as enabled exactly when that config is
 * non-null.
 */
package com.rensatec.arch.qe.vbank.http;

import io.netty.handler.codec.http.cors.CorsConfig;

public class HttpProtocolConfig {

	private final CorsConfig cors;

	public HttpProtocolConfig(CorsConfig cors) {
		this.cors=cors;
	}

	public boolean isCorsEnabled() {
		return this.cors!=null;
	}

	public CorsConfig cors() {
		return this.cors;
	}


}

/*
 * Wraps a possibly null map from backend name to HTTP settings, and get returns null when the map
 * is null or holds no entry for the backend.
 */
package com.rensatec.arch.qe.vbank.http;

import java.util.Map;

public class DefaultHttpProtocolConfig {

	private Map<String,HttpProtocolConfig> backendHttpConfig;

	public DefaultHttpProtocolConfig(Map<String,HttpProtocolConfig> backendHttpConfig) {
		this.backendHttpConfig=backendHttpConfig;
	}

	public HttpProtocolConfig get(String backend) {
		if (backendHttpConfig!=null) {
			return backendHttpConfig.get(backend);
		}
		return null;
	}


}

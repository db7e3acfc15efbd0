/*
 * Maps the scheme names "http" and "https" to Schema objects with default ports 80 and 443. The
 * boolean is true only for https. Any other name, including other letter case, yields null.
 */
package com.rensatec.arch.qe.vbank.http;

import com.rensatec.arch.qe.vbank.proxy.ProtocolSchemalResolver;
import com.google.common.collect.ImmutableMap;
import com.simplyti.service.clients.Schema;

import java.util.Map;

public class HttpProtocolSchemalResolver implements ProtocolSchemalResolver{
	
	private static final Map<String,Schema> SCHEMAS=ImmutableMap.<String,Schema>builder()
			.put("http",new Schema("http", false, 80))
			.put("https",new Schema("https", true, 443))
			.build();

	@Override
	public Schema get(String scheme) {
		return SCHEMAS.get(scheme);
	}

}

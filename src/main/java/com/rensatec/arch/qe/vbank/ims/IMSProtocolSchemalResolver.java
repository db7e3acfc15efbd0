/*
 * Maps scheme names to client Schema objects for IMS. "ims" and "imss" both use port 3306 and
 * differ only in the boolean flag, which is true for "imss". Any other scheme gets null.
 */
package com.rensatec.arch.qe.vbank.ims;

import com.rensatec.arch.qe.vbank.proxy.ProtocolSchemalResolver;
import com.google.common.collect.ImmutableMap;
import com.simplyti.service.clients.Schema;

import java.util.Map;

public class IMSProtocolSchemalResolver implements ProtocolSchemalResolver{
	private static final  Map<String, Schema> SCHEMAS = ImmutableMap.<String, Schema>builder()
			.put("ims", new Schema("ims",false,3306))
			.put("imss", new Schema("imss",true,3306)).build();
	
	@Override
    public Schema get(String scheme) {
        return SCHEMAS.get(scheme);
    }
}

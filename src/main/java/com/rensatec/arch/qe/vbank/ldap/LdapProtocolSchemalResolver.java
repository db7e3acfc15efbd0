/*
 * Maps an LDAP URI scheme to its client Schema: "ldap" on port 389, and "ldaps" on port 636 with
 * the boolean set. Any other scheme yields null.
 */
package com.rensatec.arch.qe.vbank.ldap;

import com.rensatec.arch.qe.vbank.proxy.ProtocolSchemalResolver;
import com.google.common.collect.ImmutableMap;
import com.simplyti.service.clients.Schema;

import java.util.Map;

public class LdapProtocolSchemalResolver implements ProtocolSchemalResolver{

	private static final Map<String, Schema> SCHEMAS = ImmutableMap.<String,Schema>builder()
			.put("ldap", new Schema("ldap", false, 389))
			.put("ldaps", new Schema("ldaps", true, 636)).build();	
	
	@Override
	public Schema get(String scheme) {
		return SCHEMAS.get(scheme);
	}

}

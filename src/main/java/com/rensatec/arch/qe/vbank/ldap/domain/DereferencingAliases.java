/*
 * Alias-dereferencing choices for a search, each mapped to the byte code that getValue returns;
 * only these two choices are defined.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1Enum;

public enum DereferencingAliases implements Asn1Enum {

	NEVER((byte) 0), ALWAYS((byte) 3);

	private final byte value;

	private DereferencingAliases(final byte value) {
		this.value = value;
	}

	@Override
	public byte getValue() {
		return this.value;
	}

}

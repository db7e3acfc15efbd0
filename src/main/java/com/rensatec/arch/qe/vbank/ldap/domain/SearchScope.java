package com.rensatec.arch.qe.vbank.ldap.domain;

import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1Enum;

/**
 * Search scopes mapped to byte codes through getValue; only the single-object and whole-subtree
 * scopes are defined.
 */
public enum SearchScope implements Asn1Enum {

	OBJECT((byte) 0), SUBTREE((byte) 2);

	private final byte value;

	private SearchScope(final byte value) {
		this.value = value;
	}

	@Override
	public byte getValue() {
		return this.value;
	}

}

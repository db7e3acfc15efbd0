/*
 * Modification kinds exposed as byte codes through getValue; REPLACE is the only kind defined.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1Enum;

public enum ModifyType implements Asn1Enum {

	REPLACE((byte) 2);
	private final byte value;

	private ModifyType(final byte value) {
		this.value = value;
	}

	@Override
	public byte getValue() {
		return this.value;
	}

}

/*
 * Enum pairing each bind outcome with the byte code returned by getValue and a success flag, so
 * callers can test success() without comparing codes.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1Enum;

public enum BindResult implements Asn1Enum {

	SUCCESS((byte) 0, true),
	FAILURE((byte) 49, false);

	private final byte value;
	private boolean success;

	private BindResult(final byte value, final boolean success) {
		this.value = value;
		this.success = success;
	}

	@Override
	public byte getValue() {
		return this.value;
	}
	
	public boolean success() {
		return this.success;
	}

}

/*
 * Modify outcome codes, each exposing its byte value through getValue; only a success code and one
 * error code are defined.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1Enum;

public enum ModifyResult implements Asn1Enum {

	SUCCESS((byte) 0),
	OPERATION_ERROR((byte) 1);

	private final byte value;

	private ModifyResult(final byte value) {
		this.value = value;
	}

	@Override
	public byte getValue() {
		return this.value;
	}

}

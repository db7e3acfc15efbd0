/*
 * Search outcome codes exposed as bytes through getValue, covering success, an operations error
 * and a missing base object.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1Enum;

public enum SearchResult implements Asn1Enum {

	SUCCESS((byte) 0),
	OPERATIONS_ERROR((byte) 1),
	NO_SUCH_OBJECT((byte) 32);

	private final byte value;

	private SearchResult(final byte value) {
		this.value = value;
	}

	@Override
	public byte getValue() {
		return this.value;
	}

}

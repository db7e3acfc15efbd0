/*
 * Immutable bind request carrying the protocol version, bind name and password; the constructor
 * fixes the operation type to BIND in the parent class.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class BindRequest extends LdapRequest {

	@Getter
	private final int version;
	@Getter
	private final String name;
	@Getter
	private final String passwd;

	public BindRequest(final int messageId, final int version, final String name, final String passwd) {
		super(messageId, LdapOperationType.BIND);
		this.version = version;
		this.name = name;
		this.passwd = passwd;
	}

}

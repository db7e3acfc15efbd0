/*
 * Unbind request that carries nothing beyond the message id except a list of control strings; the
 * parent records UNBIND as the operation.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class UnbindRequest extends LdapRequest {

	@Getter
	private final List<String> controls;

	public UnbindRequest(final int messageId, final List<String> controls) {
		super(messageId, LdapOperationType.UNBIND);
		this.controls = controls;
	}

}

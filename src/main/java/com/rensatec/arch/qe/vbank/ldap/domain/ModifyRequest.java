/*
 * Request to change the entry named by baseObject by applying a list of modifications in order of
 * the list, plus a list of control strings; the parent records MODIFY as the operation.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class ModifyRequest extends LdapRequest {

	@Getter
	private final String baseObject;
	@Getter
	private final List<LdapModification> modifications;
	@Getter
	private final List<String> controls;

	public ModifyRequest(final int messageId, final String baseObject, final List<LdapModification> modifications, final List<String> controls) {
		super(messageId, LdapOperationType.MODIFY);
		this.baseObject = baseObject;
		this.modifications = modifications;
		this.controls = controls;
	}

}

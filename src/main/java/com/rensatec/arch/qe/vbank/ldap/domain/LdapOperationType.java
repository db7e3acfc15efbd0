/*
 * Labels each kind of request or reply with a string read through the fluent operation() accessor;
 * SEARCH_DONE maps to "searchDone".
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import lombok.Getter;
import lombok.experimental.Accessors;

public enum LdapOperationType {
	BIND("bind"), SEARCH("search"), UNBIND("unbind"), MODIFY("modify"), SEARCH_DONE("searchDone");

	@Getter
	@Accessors(fluent = true)
	private final String operation;

	private LdapOperationType(final String operation) {
		this.operation = operation;
	}
}

/*
 * One change inside a modify request: the modification type, the target attribute and its values;
 * ModifyType defines only REPLACE, so each change built here is a replace.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class LdapModification {

	@Getter
	private final ModifyType type;
	@Getter
	private final String attribute;
	@Getter
	private final List<String> values;

	public LdapModification(final ModifyType type, final String attribute, final List<String> values) {
		this.type = type;
		this.attribute = attribute;
		this.values = values;
	}

}

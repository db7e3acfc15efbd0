/*
 * Leaf filter that pairs an attribute with the value it must equal; both strings are stored as
 * given, with no checks.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class LdapEqFilter implements LdapFilter {

	@Getter
	private final String attribute;
	@Getter
	private final String value;

	public LdapEqFilter(String attribute, String value) {
		this.attribute = attribute;
		this.value = value;
	}

}

/*
 * Leaf filter naming an attribute that an entry must have, whatever its values.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class LdapPresentFilter implements LdapFilter {

	@Getter
	private final String attribute;

	public LdapPresentFilter(final String attribute) {
		this.attribute = attribute;
	}

}

/*
 * Composite filter holding child filters, which may themselves be composites, so filters form a
 * tree; the list reference is kept as passed.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class LdapAndFilter implements LdapFilter {

	@Getter
	private final List<LdapFilter> filters;

	public LdapAndFilter(final List<LdapFilter> filters) {
		this.filters = filters;
	}

}

/*
 * Search request bundling base DN, scope, alias handling, size and time limits, the types-only
 * flag, a filter tree, requested attributes and control strings; the parent records SEARCH as the
 * operation.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class SearchRequest extends LdapRequest {

	@Getter
	private final SearchScope scope;
	@Getter
	private final DereferencingAliases derefAliases;
	@Getter
	private final int sizeLimit;
	@Getter
	private final int timeLimit;
	@Getter
	private final boolean typesOnly;
	@Getter
	private final LdapFilter filter;
	@Getter
	private final List<String> attributes;
	@Getter
	private final String baseObject;
	@Getter
	private final List<String> controls;

	/**
	 * Parameter order differs from field declaration order: baseObject comes right after
	 * messageId, and filter precedes attributes and controls, so positional callers must follow
	 * this signature rather than the field list.
	 */
	public SearchRequest(final int messageId, final String baseObject, final SearchScope scope, final DereferencingAliases derefAliases,
			final int sizeLimit, final int timeLimit, final boolean typesOnly, final LdapFilter filter, final List<String> attributes,
			final List<String> controls) {
		super(messageId, LdapOperationType.SEARCH);
		this.baseObject = baseObject;
		this.filter = filter;
		this.attributes = attributes;
		this.scope = scope;
		this.derefAliases = derefAliases;
		this.sizeLimit = sizeLimit;
		this.timeLimit = timeLimit;
		this.typesOnly = typesOnly;
		this.controls = controls;
	}

}

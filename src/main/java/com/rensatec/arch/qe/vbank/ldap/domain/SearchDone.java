/*
 * Closing status of a search: a SearchResult code plus matched DN and error message text, kept
 * apart from the per-entry SearchResponse objects.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * result() returns the SearchResult enum, not a boolean.
 */
@Accessors(fluent = true)
public class SearchDone extends LdapResponse {

	@Getter
	private SearchResult result;
	@Getter
	private final String matchedDn;
	@Getter
	private final String errorMessage;

	public SearchDone(final int messageId, final SearchResult result, final String matchedDn, final String errorMessage) {
		super(messageId);
		this.result = result;
		this.matchedDn = matchedDn;
		this.errorMessage = errorMessage;
	}

}

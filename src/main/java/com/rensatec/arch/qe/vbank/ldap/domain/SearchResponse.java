/*
 * One entry returned by a search: its DN in objectName and a map from each attribute name to that
 * attribute's values, kept by reference as passed.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class SearchResponse extends LdapResponse {

	@Getter
	private final String objectName;
	@Getter
	private Map<String, List<String>> attributes;

	public SearchResponse(final int messageId, final String objectName, final Map<String, List<String>> attributes) {
		super(messageId);
		this.objectName = objectName;
		this.attributes = attributes;
	}

}

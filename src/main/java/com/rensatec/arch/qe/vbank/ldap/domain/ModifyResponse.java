/*
 * Outcome of a modify request: a ModifyResult code plus the matched DN and error message strings
 * reported alongside it.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class ModifyResponse extends LdapResponse {

	@Getter
	private final ModifyResult result;
	@Getter
	private final String matchedDn;
	@Getter
	private final String errorMessage;

	public ModifyResponse(final int messageId, final ModifyResult result, final String matchedDn, final String errorMessage) {
		super(messageId);
		this.result = result;
		this.matchedDn = matchedDn;
		this.errorMessage = errorMessage;
	}

}

/*
 * Bind reply that reports the outcome only as a boolean, next to the message id held by the parent
 * class.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class BindResponse extends LdapResponse {

	@Getter
	private final boolean result;

	public BindResponse(final int messageId, final boolean result) {
		super(messageId);
		this.result = result;
	}

}

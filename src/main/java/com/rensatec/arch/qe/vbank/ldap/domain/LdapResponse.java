/*
 * Base of every response, holding only the message id set by the Lombok-generated constructor.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@AllArgsConstructor
public abstract class LdapResponse {

	@Getter
	private final int messageId;

}

/*
 * Base of every request: holds the message id and operation type, set once through the
 * Lombok-generated two-argument constructor that subclasses call.
 */
package com.rensatec.arch.qe.vbank.ldap.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@AllArgsConstructor
public abstract class LdapRequest {

	@Getter
	private final int messageId;
	
	@Getter
	private LdapOperationType operation;

}

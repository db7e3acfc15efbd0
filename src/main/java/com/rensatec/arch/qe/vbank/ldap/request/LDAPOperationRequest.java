package com.rensatec.arch.qe.vbank.ldap.request;

import com.rensatec.arch.qe.vbank.ldap.domain.LdapOperationType;
import com.rensatec.arch.qe.vbank.request.OperationRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Input LDAP operation request: the kind of LDAP operation, under the name the stub decoder reads.
 */
@Data
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class LDAPOperationRequest extends OperationRequest {

	private final LdapOperationType operation;

	public LDAPOperationRequest(LdapOperationType operation) {
		super("ldap");
		this.operation = operation;
	}

}

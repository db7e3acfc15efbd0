/*
 * Builds an LDAPOperation from a stub definition's operation field, matching the enum constant
 * case-insensitively by upper-casing it; an unknown name makes valueOf throw
 * IllegalArgumentException.
 */
package com.rensatec.arch.qe.vbank.ldap.stub;

import com.rensatec.arch.qe.vbank.ldap.domain.LdapOperationType;
import com.rensatec.arch.qe.vbank.ldap.request.LDAPOperation;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.jsoniter.any.Any;

public class LDAPOperationStubDecoder implements OperationDecoder<LDAPOperation> {

    @Override
    public LDAPOperation decode(final Any any) {
        return new LDAPOperation(LdapOperationType.valueOf(any.get("operation").toString().toUpperCase()));
    }
}

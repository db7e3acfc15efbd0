/*
 * Operation that matches LDAP operation requests by their operation type.
 */
package com.rensatec.arch.qe.vbank.ldap.request;

import com.rensatec.arch.qe.vbank.ldap.domain.LdapOperationType;
import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import java.util.Map;
import java.util.function.Supplier;

public class LDAPOperation extends Operation<LDAPOperationRequest> {

    private final LdapOperationType operation;

    public LDAPOperation(final LdapOperationType operation) {
        super(LDAPOperationRequest.class);
        this.operation = operation;
    }

    @Override
    protected ServiceRequest<?> match0(final Supplier<Map<String, Object>> sharedState, final LDAPOperationRequest operation, final ServiceRequest<?> request) {
        // Returns the request itself when its type equals the configured one and null to signal no
        // match; the shared state is not consulted.
        if (this.operation.equals(operation.operation())) {
            return request;
        }
        return null;
    }
}

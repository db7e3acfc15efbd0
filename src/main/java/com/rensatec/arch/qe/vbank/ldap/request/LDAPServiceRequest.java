/*
 * Service request holding a decoded LDAP request with its start instant, operation request and
 * JSON data; the superclass takes the message before the data.
 */
package com.rensatec.arch.qe.vbank.ldap.request;

import com.rensatec.arch.qe.vbank.ldap.domain.LdapRequest;
import com.rensatec.arch.qe.vbank.request.DefaultDataServiceRequest;
import com.jsoniter.any.Any;

import java.time.Instant;

public class LDAPServiceRequest extends DefaultDataServiceRequest<LdapRequest> {

    public LDAPServiceRequest(final Instant startInstant, final LDAPOperationRequest operationRequest, final Any data, final LdapRequest msg) {
        super(startInstant, operationRequest, msg, data);
    }
}

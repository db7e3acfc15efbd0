/*
 * Wraps a decoded LDAP response as a proxy data service response, pairing it with the originating
 * request, the protocol data and the JSON output derived from it.
 */
package com.rensatec.arch.qe.vbank.ldap.proxy;

import com.rensatec.arch.qe.vbank.ldap.domain.LdapResponse;
import com.rensatec.arch.qe.vbank.proxy.response.ProxyDataServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

public class AnyLDAPServiceResponse extends ProxyDataServiceResponse<LdapResponse> {

    public AnyLDAPServiceResponse(final ServiceRequest<?> request, final Any protocolData, final Any output, final LdapResponse response) {
        super(request, protocolData, output, true, response);
    }
}

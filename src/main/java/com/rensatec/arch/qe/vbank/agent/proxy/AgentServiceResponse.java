/*
 * Wraps an agent's reply as a proxy data response for the request it answers, always passing false
 * as the base class's boolean argument.
 */
package com.rensatec.arch.qe.vbank.agent.proxy;

import com.rensatec.arch.qe.vbank.proxy.response.ProxyDataServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

public class AgentServiceResponse extends ProxyDataServiceResponse<Object> {
    public AgentServiceResponse(final ServiceRequest<?> request, final Any protocolData, final Any output, final Object response) {
        super(request, protocolData, output, false, response);
    }
}

/*
 * Packages an MQAsyncMessage as a proxy data service response, together with the request, protocol
 * data and output, and passes false for the superclass's boolean argument.
 */
package com.rensatec.arch.qe.vbank.mq.proxy;

import com.rensatec.arch.qe.vbank.mq.domain.reply.MQAsyncMessage;
import com.rensatec.arch.qe.vbank.proxy.response.ProxyDataServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

public class AnyMQServiceResponse extends ProxyDataServiceResponse<MQAsyncMessage> {

    /**
     * MQServiceResponseDecoder has already relayed the reply, so it is not sent again.
     */
    public AnyMQServiceResponse(final ServiceRequest<?> request, final Any protocolData, final Any output, final MQAsyncMessage response) {
        super(request, protocolData, output, false,response);
    }

}

/*
 * Wraps a decoded MQ asynchronous reply, with its raw output bytes, as a proxy service response
 * tied to the request it answers.
 */
package com.rensatec.arch.qe.vbank.mq.proxy;

import com.rensatec.arch.qe.vbank.mq.domain.reply.MQAsyncMessage;
import com.rensatec.arch.qe.vbank.proxy.response.ProxyRawServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

public class MQServiceResponse extends ProxyRawServiceResponse<MQAsyncMessage> {

  public MQServiceResponse(ServiceRequest<?> request, Any protocolData, byte[] output,
      MQAsyncMessage response) {
    super(request, protocolData, output, false, response);
  }

}

/*
 * An MQ service request that carries an IMS message along with MQ details: the message header, the
 * message descriptor, the client id and the correlation id a reply must carry.
 */
package com.rensatec.arch.qe.vbank.mq.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQIMSMessage;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQMessageDescriptor;
import com.rensatec.arch.qe.vbank.request.DefaultDataServiceRequest;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.jsoniter.any.Any;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class MQServiceRequest extends DefaultDataServiceRequest<MQIMSMessage> {

  /**
   * The response decoder writes this into the async reply's descriptor as its correlId, so the
   * client can match the reply.
   */
  @Getter
  @Accessors(fluent = true)
  @Setter
  private byte[] matchCorrelId;

  @Getter
  @Accessors(fluent = true)
  @Setter
  private String clientId;

  @Setter
  @Getter
  @Accessors(fluent = true)
  private MQMessageHeader mqMessageHeader;

  @Setter
  @Getter
  @Accessors(fluent = true)
  private MQMessageDescriptor descriptor;


  public MQServiceRequest(Instant startInstant, OperationRequest operationRequest, Any data,
      MQIMSMessage request) {
    // The parent takes the request before the data, the reverse of this constructor's order.
    super(startInstant, operationRequest, request, data);
  }

}

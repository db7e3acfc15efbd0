/*
 * Request that adds the user-written section and a reserved short to the IRM header and content
 * inherited from IMSRequest. Through callSuper, equality covers both the added and the inherited
 * fields.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import io.netty.buffer.ByteBuf;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class IMSUserWrittenRequest extends IMSRequest {

  @Getter
  private final IMSUserWrittenMessage imsUserWrittenMessage;
  @Getter
  private final short transactionReserved;

  public IMSUserWrittenRequest(
    final IRMPart irm, final IMSUserWrittenMessage imsUserWrittenMessage,
    final short transactionReserved, final ByteBuf content) {
    // The content buffer becomes the body of the message segment that the encoder writes after the
    // user-written section.
    super(irm, content);
    this.imsUserWrittenMessage = imsUserWrittenMessage;
    this.transactionReserved = transactionReserved;
  }
}

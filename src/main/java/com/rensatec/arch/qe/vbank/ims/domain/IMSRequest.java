/*
 * Base request that pairs the IRM header part with a content buffer held through
 * DefaultByteBufHolder; callSuper brings that content into equals and hashCode.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class IMSRequest extends DefaultByteBufHolder {

  @Getter
  private final IRMPart irm;

  public IMSRequest(final IRMPart irm, final ByteBuf content) {
    super(content);
    this.irm = irm;
  }
}

package com.rensatec.arch.qe.vbank.cics.domain;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A CICS reply: its PS9 or PS10 output header and the content after "</OH>".
 */
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class CICSResponse extends DefaultByteBufHolder {

  @Getter
  private final CICSOutputSHeader header;

  public CICSResponse(final CICSOutputSHeader header, final ByteBuf content) {
    super(content);
    this.header = header;
  }
}

package com.rensatec.arch.qe.vbank.cics.coder;

import com.rensatec.arch.qe.vbank.cics.domain.CICSInputSHeader;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A CICS request: its PS9 or PS10 input header and the content after "</IH>".
 */
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class CICSRequest extends DefaultByteBufHolder {

  @Getter
  private final CICSInputSHeader header;

  public CICSRequest(final CICSInputSHeader header, final ByteBuf content) {
    super(content);
    this.header = header;
  }
}

package com.rensatec.arch.qe.vbank.ims.domain;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A data segment as read from the real backend: its reserved short and its content. Not a
 * FullIMSResponse, so no complete status message is added when it is relayed.
 */
@Accessors(fluent = true)
public class DefaultIMSResponseData extends DefaultByteBufHolder implements IMSResponseData {
  @Getter
  private final short reserved;

  public DefaultIMSResponseData(final short reserved, final ByteBuf content) {
    super(content);
    this.reserved = reserved;
  }
}

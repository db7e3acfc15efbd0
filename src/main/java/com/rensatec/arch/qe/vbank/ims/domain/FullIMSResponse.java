/*
 * A response holding a flag set, a reserved short, return and reason codes, and a payload buffer.
 * Because it extends DefaultByteBufHolder it is reference counted, so releasing it releases the
 * payload.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

import java.util.Set;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class FullIMSResponse extends DefaultByteBufHolder implements IMSResponse, IMSResponseData {
  @Getter
  private final Set<CSMFlag1> f1;
  @Getter
  private final short reserved;
  @Getter
  private final int returnCode;
  @Getter
  private final int reasonCode;

  public FullIMSResponse(
    final Set<CSMFlag1> f1,
    final short reserved, final int returnCode, final int reasonCode,
    final ByteBuf data) {
    // The holder takes the data buffer as its content, and refCnt and release act on that buffer.
    super(data);
    this.f1 = f1;
    this.reserved = reserved;
    this.returnCode = returnCode;
    this.reasonCode = reasonCode;
  }
}

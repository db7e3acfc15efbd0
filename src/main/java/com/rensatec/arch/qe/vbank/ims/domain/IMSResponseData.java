/*
 * Responses that carry a payload buffer and expose the reserved short.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import io.netty.buffer.ByteBufHolder;

public interface IMSResponseData extends IMSResponse, ByteBufHolder {
  short reserved();
}

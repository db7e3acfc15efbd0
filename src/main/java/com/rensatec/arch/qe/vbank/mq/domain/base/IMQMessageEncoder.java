/*
 * Contract for objects that write their own fields into a Netty ByteBuf.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

import io.netty.buffer.ByteBuf;

public interface IMQMessageEncoder {
    void encode(ByteBuf in);
}

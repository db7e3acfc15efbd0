package com.rensatec.arch.qe.vbank.mq.domain.base;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

/**
 * Releasing this holder releases the wrapped buffer; a decoded message wraps a slice of the
 * incoming buffer.
 */
public class MQIMSMessageData extends DefaultByteBufHolder {
    /**
     * Creates a new instance with the specified {@code data}.
     *
     * @param data Data any slab of binary data
     */
    public MQIMSMessageData(final ByteBuf data) {
        super(data);
    }
}

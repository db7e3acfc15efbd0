/*
 * The TSH form of the leading struct. Its wire form is the single byte-order byte, which the
 * decoding constructor consumes and encode writes back.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

import com.rensatec.arch.qe.vbank.mq.domain.type.MQStructId;

import io.netty.buffer.ByteBuf;

public class TSHStruct extends MQStruct implements IMQMessageEncoder {

    public TSHStruct(byte byteOrder) {
        super(MQStructId.TSH, byteOrder);
    }

    public TSHStruct(final ByteBuf buffer) {
        super(MQStructId.TSH, buffer.readByte());
    }

    @Override
    public void encode(final ByteBuf in) {
        in.writeByte(this.byteOrder());
    }
}

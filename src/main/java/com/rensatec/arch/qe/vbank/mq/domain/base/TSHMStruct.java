/*
 * The TSHM form of the leading struct. Its wire form is conversId and requestId as two ints
 * followed by the byte-order byte, 9 bytes in all, read and written in that order.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

import com.rensatec.arch.qe.vbank.mq.domain.type.MQStructId;

import io.netty.buffer.ByteBuf;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class TSHMStruct extends MQStruct implements IMQMessageEncoder {

    @Getter
    int conversId;
    @Getter
    int requestId;

    public TSHMStruct(final int conversId, final int requestId, byte byteOrder) {
        super(MQStructId.TSHM, byteOrder);
        this.conversId = conversId;
        this.requestId = requestId;
    }

    /**
     * Calls the no-argument super constructor implicitly, then sets type and byteOrder through
     * setters. The 9 bytes it consumes are exactly the bytes encode writes.
     */
    public TSHMStruct(final ByteBuf buffer) {
        this.type(MQStructId.TSHM);
        this.conversId = buffer.readInt();
        this.requestId = buffer.readInt();
        this.byteOrder(buffer.readByte());
    }

    @Override
    public void encode(final ByteBuf in) {
        in.writeInt(this.conversId());
        in.writeInt(this.requestId());
        // Here the byte-order byte comes last, after both ints.
        in.writeByte(this.byteOrder());
    }
}

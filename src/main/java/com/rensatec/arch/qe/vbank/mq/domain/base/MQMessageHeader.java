/*
 * A segment header that writes its leading struct, a segment-type byte and fixed control fields to
 * a ByteBuf. The decoding constructor takes a struct and segment type that the caller has already
 * parsed, and reads only the remaining 18 bytes. The caller must therefore consume those prefixes
 * before calling it.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MQMessageHeader implements IMQMessageEncoder {
    @Getter
    @Setter
    MQStruct struct;
    @Getter
    @Setter
    SegmentType segmentType;
    @Getter
    @Setter
    byte ctlFlag1;
    @Getter
    byte ctlFlag2;
    @Getter
    long luwIdent;
    @Getter
    int encoding;
    @Getter
    short ccsid;
    @Getter
    short reserved;

    /**
     * Builds an outgoing header with defaults: ctlFlag2 and luwIdent are zero, and encoding and
     * ccsid are fixed constants.
     */
    public MQMessageHeader(final MQStruct mqStruct, final byte ctlFlag1, final SegmentType segmentType) {
        this.ctlFlag1 = ctlFlag1;
        this.ctlFlag2 = 0b00000000;
        this.luwIdent = 0L;
        this.encoding = 0x00000111;
        // 0b1100110011 is 819 in decimal, which fits in a short.
        this.ccsid = (short) 0b1100110011;
        // 000 is an octal literal equal to zero.
        this.reserved = 000;
        this.struct = mqStruct;
        this.segmentType = segmentType;
    }

    public MQMessageHeader(final MQStruct struct, final SegmentType segmentType, final ByteBuf buffer) {
        // Reads 1 + 1 + 8 + 4 + 2 + 2 = 18 bytes, in the same order encode writes them after the
        // struct and type bytes.
        this.ctlFlag1 = buffer.readByte();
        this.ctlFlag2 = buffer.readByte();
        this.luwIdent = buffer.readLong();
        this.encoding = buffer.readInt();
        this.ccsid = buffer.readShort();
        this.reserved = buffer.readShort();
        this.struct = struct;
        this.segmentType = segmentType;
    }

    @Override
    public void encode(final ByteBuf in) {
        // The struct's own bytes come first and the segment type second; the rest follows the
        // decoding order.
        this.struct().encode(in);
        in.writeByte(this.segmentType().getValue());
        in.writeByte(this.ctlFlag1());
        in.writeByte(this.ctlFlag2());
        in.writeLong(this.luwIdent());
        in.writeInt(this.encoding());
        in.writeShort(this.ccsid());
        in.writeShort(this.reserved());
    }
}

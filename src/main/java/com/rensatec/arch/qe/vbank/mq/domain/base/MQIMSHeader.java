/*
 * A mutable holder for a fixed-layout IMS header block. It is decoded field by field from a
 * ByteBuf, and encode writes it back in the same order. Strings have fixed widths of 4, 8 and 8
 * bytes and are read as UTF-8. The instance identifier is 16 raw bytes, and four single bytes
 * close the block.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)

public class MQIMSHeader implements IMQMessageEncoder {
    @Getter
    @Setter
    String structId;
    @Getter
    @Setter
    int version;
    @Getter
    @Setter
    int lenght;
    @Getter
    @Setter
    int encoding;
    @Getter
    @Setter
    int ccsid;
    @Getter
    @Setter
    String format;
    @Getter
    @Setter
    int flags;
    @Getter
    @Setter
    long lTermOverride;
    @Getter
    @Setter
    long mfsMapName;
    @Getter
    @Setter
    String replyToFormat;
    @Getter
    @Setter
    long authenticator;
    /**
     * Holds 16 bytes when decoded; encode writes whatever length it holds.
     */
    @Getter
    @Setter
    byte[] transactInstIdent;
    @Getter
    @Setter
    byte transactState;
    @Getter
    @Setter
    byte commitMode;
    @Getter
    @Setter
    byte securityScope;
    @Getter
    @Setter
    byte reserved;

    /**
     * Consumes 84 bytes: a 4-byte id, 16 bytes of ints, 8 for format, a 4-byte flags field, 16
     * bytes of two longs, 8 for replyToFormat, an 8-byte authenticator, 16 identifier bytes and 4
     * single bytes.
     */
    public MQIMSHeader(final ByteBuf buffer) {
        byte[] transactionInst = new byte[16];
        this.structId = buffer.readCharSequence(4, CharsetUtil.UTF_8).toString();
        this.version = buffer.readInt();
        this.lenght = buffer.readInt();
        this.encoding = buffer.readInt();
        this.ccsid = buffer.readInt();
        this.format = buffer.readCharSequence(8, CharsetUtil.UTF_8).toString();
        this.flags = buffer.readInt();
        this.lTermOverride = buffer.readLong();
        this.mfsMapName = buffer.readLong();
        this.replyToFormat = buffer.readCharSequence(8, CharsetUtil.UTF_8).toString();
        this.authenticator = buffer.readLong();
        buffer.readBytes(transactionInst);
        this.transactInstIdent = transactionInst;
        this.transactState = buffer.readByte();
        this.commitMode = buffer.readByte();
        this.securityScope = buffer.readByte();
        this.reserved = buffer.readByte();
    }

    @Override
    public void encode(final ByteBuf in) {
        // Strings are written as-is with no padding. structId must encode to 4 bytes, and format
        // and replyToFormat to 8 each, or every later field shifts against what the constructor
        // reads.
        in.writeCharSequence(this.structId, CharsetUtil.UTF_8);
        in.writeInt(this.version);
        in.writeInt(this.lenght);
        in.writeInt(this.encoding);
        in.writeInt(this.ccsid);
        in.writeCharSequence(this.format, CharsetUtil.UTF_8);
        in.writeInt(this.flags);
        in.writeLong(this.lTermOverride);
        in.writeLong(this.mfsMapName);
        in.writeCharSequence(this.replyToFormat, CharsetUtil.UTF_8);
        in.writeLong(this.authenticator);
        // Writes the array length unchanged, so the layout holds only while it stays 16 bytes.
        in.writeBytes(this.transactInstIdent);
        in.writeByte(this.transactState);
        in.writeByte(this.commitMode);
        in.writeByte(this.securityScope);
        in.writeByte(this.reserved);

    }
}

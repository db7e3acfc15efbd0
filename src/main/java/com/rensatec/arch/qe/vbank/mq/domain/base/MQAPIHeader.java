/*
 * A fixed 16-byte block of four big-endian ints: reply length, completion code, reason code and
 * object handle. The same order is used both to read it from a ByteBuf and to write it back, so
 * the two must stay in step.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

import io.netty.buffer.ByteBuf;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MQAPIHeader implements IMQMessageEncoder {

    @Getter
    @Setter
    int replyLent;
    @Getter
    final int complCode;
    @Getter
    final int reasonCode;
    @Getter
    @Setter
    int objHdl;

    public MQAPIHeader(int replyLent, int complCode, int reasonCode, int objHdl) {
        this.replyLent = replyLent;
        this.complCode = complCode;
        this.reasonCode = reasonCode;
        this.objHdl = objHdl;
    }

    /**
     * Defaults to a reply length of 914, zero completion and reason codes, and a zero object
     * handle.
     */
    public MQAPIHeader() {
        this.replyLent = 914;
        this.complCode = 0;
        this.reasonCode = 0;
        this.objHdl = 0;
    }

    /**
     * Uses the same defaults as the no-argument constructor, but with the given object handle.
     */
    public MQAPIHeader(int objHdl) {
        this.replyLent = 914;
        this.complCode = 0;
        this.reasonCode = 0;
        this.objHdl = objHdl;
    }

    /**
     * Consumes exactly 16 bytes from the reader index, in the order encode writes them.
     */
    public MQAPIHeader(final ByteBuf in) {
        this.replyLent = in.readInt();
        this.complCode = in.readInt();
        this.reasonCode = in.readInt();
        this.objHdl = in.readInt();
    }

    @Override
    public void encode(final ByteBuf in) {
        in.writeInt(this.replyLent);
        in.writeInt(this.complCode);
        in.writeInt(this.reasonCode);
        in.writeInt(this.objHdl);
    }
}

/*
 * Holds one verb row of the SPQO table and encodes it as five 4-byte ints, 20 bytes, which is the
 * per-verb size MQSpiSPQO adds to its length; the fields are final and set only in the
 * constructor.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQSpiType;

import io.netty.buffer.ByteBuf;

import lombok.Getter;

public class MQSpiSPQOVerb implements IMQMessageEncoder {

    @Getter
    private final MQSpiType verb;
    @Getter
    private final int maxInOut;
    @Getter
    private final int maxIn;
    @Getter
    private final int maxOutVersion;
    @Getter
    private final int flags;

    public MQSpiSPQOVerb(MQSpiType verb, int maxInOut, int maxIn, int maxOutVersion, int flags) {
        this.verb = verb;
        this.maxInOut = maxInOut;
        this.maxIn = maxIn;
        this.maxOutVersion = maxOutVersion;
        this.flags = flags;
    }

    @Override
    public void encode(ByteBuf buffer) {
        // Writes the enum's wire code rather than its ordinal, so NOTIFY goes out as 11.
        buffer.writeInt(this.verb.getValue());
        buffer.writeInt(this.maxInOut);
        buffer.writeInt(this.maxIn);
        buffer.writeInt(this.maxOutVersion);
        buffer.writeInt(this.flags);
    }
}

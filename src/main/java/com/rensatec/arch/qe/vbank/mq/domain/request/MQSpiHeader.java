/*
 * Holds the three 4-byte ints that open an SPI body: type code, version and maximum reply size.
 * The building constructor fixes version at 1 and picks the size from the type, 256 for QUERY, 444
 * for OPEN and 0 for any other, while the parsing constructor takes all three as read.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQSpiType;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class MQSpiHeader implements IMQMessageEncoder {
    @Getter private final MQSpiType type;
    @Getter private final int version;
    @Getter private final int maxReplySize;
    public MQSpiHeader(MQSpiType spiType) {
        this.type = spiType;
        this.version = 1;
        if (MQSpiType.QUERY == this.type) {
            this.maxReplySize = 256;
        } else if (MQSpiType.OPEN == this.type) {
            this.maxReplySize = 444;
        } else {
            this.maxReplySize = 0;
        }
    }

    public MQSpiHeader(ByteBuf byteBuf) {
        this.type = MQSpiType.valueOf(byteBuf.readInt());
        this.version = byteBuf.readInt();
        this.maxReplySize = byteBuf.readInt();
    }

    @Override
    public void encode(ByteBuf byteBuf) {
        byteBuf.writeInt(this.type.getValue());
        byteBuf.writeInt(this.version);
        byteBuf.writeInt(this.maxReplySize);
    }
}

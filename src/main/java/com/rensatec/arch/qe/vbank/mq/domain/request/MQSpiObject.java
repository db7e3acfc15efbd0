/*
 * Encodes a small SPI part as its struct type name followed by a version and a length, both 4-byte
 * ints, with no parsing path. A 4-character name gives 12 bytes, the size MQSpi skips per part
 * when parsing. The length field holds whatever the caller passes and is not computed from the
 * bytes written.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQSpiStructType;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(fluent = true,chain = true)
public class MQSpiObject implements IMQMessageEncoder {
    @Getter @Setter
    private MQSpiStructType structType;
    @Getter @Setter
    private int version;
    @Getter @Setter
    private int length;

    public MQSpiObject(MQSpiStructType structType, int version, int length) {
        this.structType = structType;
        this.version = version;
        this.length = length;
    }

    @Override
    public void encode(ByteBuf byteBuf) {
        byteBuf.writeCharSequence(this.structType.name(), CharsetUtil.UTF_8);
        byteBuf.writeInt(this.version);
        byteBuf.writeInt(this.length);
    }
}

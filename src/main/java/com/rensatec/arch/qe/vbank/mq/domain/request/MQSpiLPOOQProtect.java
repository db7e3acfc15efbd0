/*
 * Writes and reads the queue-protect part nested in LPOO, whose only variable content is a
 * 32-character queue name. encode writes 48 bytes: a padded tag, two big-endian ints written byte
 * by byte, the name and 4 spaces.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(fluent = true, chain = true)
public class MQSpiLPOOQProtect implements IMQMessageEncoder {
    @Getter @Setter
    private String qrName;
    public MQSpiLPOOQProtect(ByteBuf byteBuf) {
        byteBuf.skipBytes(12);
        // The name keeps its padding spaces, and the 4 trailing bytes encode writes are left
        // unread here.
        this.qrName = byteBuf.readCharSequence(32, CharsetUtil.UTF_8).toString();
    }

    public MQSpiLPOOQProtect(String qrName) {
        this.qrName = qrName;
    }

    @Override
    public void encode(ByteBuf byteBuf) {
        byteBuf.writeCharSequence(Strings.padEnd("OD", 4, ' '), CharsetUtil.UTF_8);
        byteBuf.writeBytes(new byte[3]);
        byteBuf.writeByte(4);
        byteBuf.writeBytes(new byte[3]);
        byteBuf.writeByte(1);
        // padEnd keeps longer strings whole, so a name over 32 characters or with multi-byte UTF-8
        // characters shifts every later field, and a null name makes padEnd throw.
        byteBuf.writeCharSequence(Strings.padEnd(this.qrName, 32, ' '), CharsetUtil.UTF_8);
        byteBuf.writeCharSequence(Strings.padEnd("", 4, ' '), CharsetUtil.UTF_8);
    }
}

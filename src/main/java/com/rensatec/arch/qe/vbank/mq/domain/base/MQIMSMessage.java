/*
 * Builds one wire message from an IMS header, a length and zz pair of shorts, an 8-character
 * transaction code and a payload. Decoding reads the header, the two shorts and the transaction,
 * then wraps all remaining bytes except the last three as data. Encoding first sets the header's
 * commit mode and reply-to format. It then writes the same sequence and appends three zero bytes.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

import com.rensatec.arch.qe.vbank.mq.domain.reply.MQMessageDescriptor;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@EqualsAndHashCode
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MQIMSMessage implements IMQMessageEncoder {
    @Getter
    @Setter
    MQIMSHeader mqimsHeader;
    @Getter
    @Setter
    MQMessageDescriptor mqMessageDescriptor;
    @Getter
    @Setter
    String channelName;
    @Getter
    @Setter
    String qrFrom;
    @Getter
    @Setter
    String qrTo;
    @Getter
    @Setter
    String prodId;
    @Getter
    @Setter
    String clientId;
    @Getter
    final String transaction;
    @Getter
    @Setter
    short length;
    @Getter
    @Setter
    short zz;
    @Getter
    @Setter
    MQIMSMessageData data;

    public MQIMSMessage(final ByteBuf buffer) {
        this.mqimsHeader = new MQIMSHeader(buffer);
        this.length = buffer.readShort();
        this.zz = buffer.readShort();
        this.transaction = buffer.readCharSequence(8, CharsetUtil.UTF_8).toString();
        // slice shares memory with the source buffer and leaves its reader index where it is.
        // Leaving out the final three bytes matches the three bytes encode appends.
        this.data = new MQIMSMessageData(buffer.slice(buffer.readerIndex(), buffer.readableBytes() - 3));
    }

    /**
     * Leaves length, zz, channelName, qrFrom, qrTo and prodId unset, so encode writes zz as 0
     * unless a setter is called first.
     */
    public MQIMSMessage(final MQIMSHeader mqimsHeader,
                        final MQMessageDescriptor mqMessageDescriptor,
                        final String transaction,
                        final String clientId, final ByteBuf data
    ) {
        this.data = new MQIMSMessageData(data);
        this.mqMessageDescriptor = mqMessageDescriptor;
        this.mqimsHeader = mqimsHeader;
        this.transaction = transaction;
        this.clientId = clientId;
    }

    @Override
    public void encode(final ByteBuf in) {
        // 0xC is 12 bytes: 2 for the length short, 2 for zz and 8 for the transaction. A 100-byte
        // payload therefore writes a length of 112.
        int lengthZzAndTransactionSize = 0xC;
        // 0x30 is the ASCII character '0', not a zero byte.
        byte zero = 0x30;
        // Changes the header object held by this message, so any other holder of that header sees
        // the new commitMode and replyToFormat.
        this.mqimsHeader.commitMode(zero);
        this.mqimsHeader.replyToFormat(Strings.padEnd("MQIMSVS", 8, ' '));
        this.mqimsHeader.encode(in);
        // Reads readableBytes without consuming them. This must come before writeBytes below,
        // which advances the payload's reader index.
        in.writeShort(this.data.content().readableBytes() + lengthZzAndTransactionSize);
        in.writeShort(this.zz);
        // Padded to the 8 bytes decode reads.
        in.writeCharSequence(Strings.padEnd(this.transaction(), 8, ' '), CharsetUtil.UTF_8);

        in.writeBytes(this.data.content());

        // three trailing zero bytes close the message
        byte[] lasts = new byte[3];
        in.writeBytes(lasts);
    }
}

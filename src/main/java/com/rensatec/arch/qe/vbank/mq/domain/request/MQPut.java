/*
 * Represents a put message segment that can be built empty, parsed from a received buffer, or
 * assembled from ready parts. encode writes the API header, message descriptor, put options, one
 * 4-byte integer and then the IMS message, and the parsing constructor reads the same order but
 * skips that integer. The parsed IMS message shares this descriptor and takes its user id from it.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQIMSHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQIMSMessage;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQMessageDescriptor;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQPutMessageOptions;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(fluent = true,chain = true)
public class MQPut extends MQMessageReply {
    @Getter
    private final MQAPIHeader apiHeader;
    @Getter @Setter(value = AccessLevel.PUBLIC)
    private MQMessageDescriptor messageDescriptor;
    @Getter
    private final MQPutMessageOptions options;
    @Getter @Setter(value = AccessLevel.PUBLIC)
    private MQIMSMessage mqimsMessage;

    /**
     * Marks the header as an MQPUT segment but leaves the IMS message null, so the setter must
     * supply one before encode is called, or encode fails on it.
     */
    public MQPut(MQMessageHeader mqHeader) {
        super(mqHeader);
        this.header().segmentType(SegmentType.MQPUT);
        this.apiHeader = new MQAPIHeader(4);
        this.messageDescriptor = new MQMessageDescriptor();
        this.options = new MQPutMessageOptions();
        this.mqimsMessage = null;
    }
    /**
     * Leaves the segment type as the given header already holds it. The API header is read first
     * because the put options need its object handle.
     */
    public MQPut(MQMessageHeader mqHeader, ByteBuf byteBuf) {
        super(mqHeader);
        this.apiHeader = new MQAPIHeader(byteBuf);
        this.messageDescriptor = new MQMessageDescriptor(byteBuf);
        this.options = new MQPutMessageOptions(this.apiHeader.objHdl(), byteBuf);
        byteBuf.skipBytes(4);
        var imsHeader = new MQIMSHeader(byteBuf);
        // The 12 subtracted below matches this 2-byte length, the 2 skipped bytes and the 8-byte
        // transaction code, so a length of 112 leaves 100 bytes of data.
        var lengthData = byteBuf.readShort();
        byteBuf.skipBytes(2);
        var transaction = byteBuf.readCharSequence(8, CharsetUtil.UTF_8).toString().trim();
        // The retained slice shares the buffer's memory and holds its own reference, so the data
        // outlives the caller's release of the buffer until the slice is released too.
        var data = byteBuf.readRetainedSlice(lengthData - 12);
        this.mqimsMessage = new MQIMSMessage(imsHeader,
                                             this.messageDescriptor,
                                             transaction,
                                             this.messageDescriptor.userId(),
                                             data);
    }
    public MQPut(MQMessageHeader mqHeader, MQAPIHeader apiHeader, MQMessageDescriptor messageDescriptor, MQPutMessageOptions options, MQIMSMessage mqimsMessage) {
        super(mqHeader);
        this.header().segmentType(SegmentType.MQPUT);
        this.apiHeader = apiHeader;
        this.messageDescriptor = messageDescriptor;
        this.options = options;
        this.mqimsMessage = mqimsMessage;
    }

    @Override
    public void encode(ByteBuf byteBuf) {
        this.apiHeader.encode(byteBuf);
        this.messageDescriptor.encode(byteBuf);
        this.options.encode(byteBuf);
        // Fills the 4 bytes the parsing constructor skips, keeping both layouts aligned.
        byteBuf.writeInt(366);
        this.mqimsMessage.encode(byteBuf);
    }
}

package com.rensatec.arch.qe.vbank.mq.domain.reply;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQIMSMessage;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;
import com.rensatec.arch.qe.vbank.mq.utils.RandomUtils;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The type Mq async message.
 */
public class MQAsyncMessage extends MQMessageReply {
    
    /**
     * Both constructors set the async-message segment type on the header passed in, whatever type
     * it carried before.
     */
    @Accessors(fluent = true)
    @Getter
    private MQAsyncMessageOptions options;
    @Accessors(fluent = true)
    @Getter
    private MQMessageDescriptor descriptor;
    @Accessors(fluent = true)
    @Getter
    @Setter
    private MQIMSMessage mqimsMessage;
    
    /**
     * Instantiates a new Mq async message.
     *
     * @param header the header
     * @param buffer the buffer
     */
    public MQAsyncMessage(final MQMessageHeader header, final ByteBuf buffer) {
        super(header);
        header.segmentType(SegmentType.ASYNC_MESSAGE);
        // Read order is the wire order: options, then descriptor, then IMS message. Each one
        // consumes its bytes from the buffer's reader index in turn.
        options = new MQAsyncMessageOptions(buffer);
        descriptor = new MQMessageDescriptor(buffer);
        mqimsMessage = new MQIMSMessage(buffer);
    }
    
    /**
     * Instantiates a new Mq async message.
     *
     * @param header     the header
     * @param options    the options
     * @param descriptor the descriptor
     * @param mqimsMessage the req async msg
     */
    public MQAsyncMessage(final MQMessageHeader header,
                          final MQAsyncMessageOptions options,
                          final MQMessageDescriptor descriptor,
                          final MQIMSMessage mqimsMessage) {
        super(header);
        header.segmentType(SegmentType.ASYNC_MESSAGE);
        this.options = options;
        this.descriptor = descriptor;
        this.mqimsMessage = mqimsMessage;
    }
    
    @Override
    public boolean isSpanMessage() {
        return false;
    }
    
    @Override
    public void encode(final ByteBuf buffer) {
        options().encode(buffer);
        // Every encode replaces the message id with a new random value of length 24, the
        // descriptor's id width. Encoding the same message twice therefore gives two different
        // ids.
        descriptor().msgId(RandomUtils.randomString(24));
        descriptor().encode(buffer);
        mqimsMessage().encode(buffer);
    }
}

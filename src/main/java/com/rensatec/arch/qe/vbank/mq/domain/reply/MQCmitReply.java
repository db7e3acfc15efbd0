package com.rensatec.arch.qe.vbank.mq.domain.reply;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;

/**
 * The type Mq cmit reply.
 */
public class MQCmitReply extends MQMessageReply {
    
    private MQAPIHeader apiHeader;
    
    /**
     * Instantiates a new Mq cmit reply.
     *
     * @param header    the header
     * @param apiHeader the api header
     */
    public MQCmitReply(final MQMessageHeader header, final MQAPIHeader apiHeader) {
        super(header);
        // Sets the segment type on the header object passed in, so that header should not be
        // reused for another reply type.
        header.segmentType(SegmentType.MQCMIT_REPLY);
        this.apiHeader = apiHeader;
    }
    
    @Override
    public void encode(final ByteBuf buffer) {
        // The body is the API header alone; nothing follows it.
        apiHeader.encode(buffer);
    }
}

package com.rensatec.arch.qe.vbank.mq.domain.reply;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;

/**
 * The type Mq back reply.
 */
public class MQBackReply extends MQMessageReply {
    
    private final MQAPIHeader apiHeader;
    
    /**
     * Instantiates a new Mq back reply.
     *
     * @param header    the header
     * @param apiHeader the api header
     */
    public MQBackReply(final MQMessageHeader header, final MQAPIHeader apiHeader) {
        super(header);
        // Sets the segment type on the header object passed in, so that header should not be
        // reused for another reply type.
        header.segmentType(SegmentType.MQBACK_REPLY);
        this.apiHeader = apiHeader;
    }
    
    @Override
    public void encode(final ByteBuf buffer) {
        // The body is the API header alone; no further fields follow it.
        apiHeader.encode(buffer);
    }
}

/*
 * Encodes the reply to an inquiry as the API header, three count ints, the selector list, and,
 * when more than two selectors were asked for, three fixed ints.
 */
package com.rensatec.arch.qe.vbank.mq.domain.reply;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;

import java.util.List;

/**
 * The type Mq inq reply.
 */
public class MQInqReply extends MQMessageReply {
    
    private final MQAPIHeader apiHeader;
    private final int selectorCount;
    private final int integerCount;
    private final int characterLength;
    private final List<Integer> selectors;
    
    public MQInqReply(final MQMessageHeader header, final MQAPIHeader apiHeader,
                      final int selectorCount, final int integerCount, final int characterLength,
                      final List<Integer> selectors) {
        super(header);
        // The header passed in is marked as an inquiry reply before any field is stored.
        header.segmentType(SegmentType.MQINQ_REPLY);
        this.apiHeader = apiHeader;
        this.selectorCount = selectorCount;
        this.integerCount = integerCount;
        this.characterLength = characterLength;
        this.selectors = selectors;
    }
    
    @Override
    public void encode(final ByteBuf buffer) {
        apiHeader.encode(buffer);
        buffer.writeInt(selectorCount);
        buffer.writeInt(integerCount);
        buffer.writeInt(characterLength);
        // selectorCount and the list are written separately and never compared, so the caller
        // keeps them consistent; with three selectors the body after the API header is three
        // counts, three selectors and three fixed ints, 36 bytes in all.
        selectors.forEach(buffer::writeInt);
        // Extra fixed attribute values when more than two selectors were requested
        if (selectorCount > 2) {
            buffer.writeInt(800);
            buffer.writeInt(3);
            buffer.writeInt(819);
        }
        
    }
}

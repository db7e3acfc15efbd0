package com.rensatec.arch.qe.vbank.mq.domain.reply;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQOpenDescriptor;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQOpenFOPA;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;

/**
 * The type Mq open reply.
 */
public class MQOpenReply extends MQMessageReply {

    private final MQAPIHeader mqapiHeader;
    private MQOpenDescriptor descriptor;
    private int options;
    private MQOpenFOPA fopa;

    /**
     * Instantiates a new Mq open reply.
     *
     * @param mqMessageHeader the mq message header
     * @param mqapiHeader     the mqapi header
     * @param descriptor      the descriptor
     * @param options         the options
     * @param fopa            the fopa
     */
    public MQOpenReply(
            final MQMessageHeader mqMessageHeader,
            final MQAPIHeader mqapiHeader,
            final MQOpenDescriptor descriptor,
            final int options,
            final MQOpenFOPA fopa) {
        super(mqMessageHeader);
        header().segmentType(SegmentType.MQOPEN_REPLY);
        this.mqapiHeader = mqapiHeader;
        // Object handle depends on the open options
        if (options == 32) {
            this.mqapiHeader.objHdl(2);
        } else {
            this.mqapiHeader.objHdl(4);
        }
        this.descriptor = descriptor;
        this.options = options;
        this.fopa = fopa;
    }

    @Override
    public void encode(final ByteBuf buffer) {
        mqapiHeader.encode(buffer);
        descriptor.encode(buffer);
        // Layout is API header, open descriptor, the options int, then the FOPA block. The options
        // are echoed unchanged.
        buffer.writeInt(options);
        fopa.encode(buffer);
    }
}

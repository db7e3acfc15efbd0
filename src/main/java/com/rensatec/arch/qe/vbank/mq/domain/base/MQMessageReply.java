/*
 * The base for reply messages, which both carry a header and encode themselves.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

public abstract class MQMessageReply extends MQMessage implements IMQMessageEncoder {
    public MQMessageReply(final MQMessageHeader mqMessageHeader) {
        super(mqMessageHeader);
    }
}

/*
 * A message type that holds only the shared header and has no fields of its own.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

public class MQHeartbeat extends MQMessage {
        public MQHeartbeat(final MQMessageHeader header) {
        super(header);
    }
}

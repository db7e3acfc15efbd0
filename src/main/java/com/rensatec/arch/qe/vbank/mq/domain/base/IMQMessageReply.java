/*
 * Function type mapping a received MQMessage to its reply message.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

import java.util.function.Function;

public interface IMQMessageReply<T extends MQMessage, R extends MQMessageReply> extends Function<T, R>
{
}

/*
 * Holds a commit message that is only an API header, either given or decoded from a buffer. It
 * extends MQMessage rather than MQMessageReply, sets no segment type and declares no encode method
 * of its own.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessage;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class MQCmit extends MQMessage {
  @Getter
  private final MQAPIHeader apiHeader;

  public MQCmit(MQMessageHeader header, MQAPIHeader apiHeader) {
    super(header);
    this.apiHeader = apiHeader;
  }

  public MQCmit(MQMessageHeader header, ByteBuf buffer) {
    super(header);
    apiHeader = new MQAPIHeader(buffer);
  }

}

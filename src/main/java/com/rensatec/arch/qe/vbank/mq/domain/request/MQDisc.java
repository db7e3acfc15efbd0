/*
 * Represents a disconnect message that is only an API header, and encode writes just that header.
 * Two constructors tag the given message header as MQDISC: one uses a new default API header and
 * the other parses one from the buffer. The constructor taking a ready API header leaves the
 * segment type unchanged.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class MQDisc extends MQMessageReply {
  @Getter
  private final MQAPIHeader apiHeader;

  /**
   * @param header
   * @param apiHeader
   */
  public MQDisc(MQMessageHeader header, MQAPIHeader apiHeader) {
    super(header);
    this.apiHeader = apiHeader;
  }

  /**
   * @param header
   */
  public MQDisc(MQMessageHeader header) {
    super(header);
    // Sets the type on the caller's header object, so the caller sees the change.
    header.segmentType(SegmentType.MQDISC);
    apiHeader = new MQAPIHeader();
  }

  /**
   * @param header
   * @param buffer
   */
  public MQDisc(MQMessageHeader header, ByteBuf buffer) {
    super(header);
    header.segmentType(SegmentType.MQDISC);
    // Consumes the API header from the buffer's reader index.
    apiHeader = new MQAPIHeader(buffer);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder#encode(io.
   * netty.buffer.ByteBuf)
   */
  @Override
  public void encode(ByteBuf buffer) {
    apiHeader.encode(buffer);
  }

}

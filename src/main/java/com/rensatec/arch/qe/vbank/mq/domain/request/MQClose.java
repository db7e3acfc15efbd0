/*
 * Represents a close request made of an API header followed by one int of options. It is built
 * from an object handle with options 0, or decoded from a buffer. encode writes the header and
 * then the int, in the order the buffer constructor reads them. Both constructors tag the message
 * header as MQCLOSE.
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
public class MQClose extends MQMessageReply {
  @Getter
  private final MQAPIHeader apiHeader;
  @Getter
  private int options;

  /**
   * @param header
   * @param objHdl
   */
  public MQClose(MQMessageHeader header, int objHdl) {
    super(header);
    header().segmentType(SegmentType.MQCLOSE);
    // The handle goes into the API header, not into this class.
    apiHeader = new MQAPIHeader(objHdl);
    options = 0x00000000;
  }

  /**
   * @param header
   * @param buffer
   */
  public MQClose(MQMessageHeader header, ByteBuf buffer) {
    super(header);
    header().segmentType(SegmentType.MQCLOSE);
    apiHeader = new MQAPIHeader(buffer);
    // Read after the header, so the buffer must be positioned at the API header's start.
    options = buffer.readInt();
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
    buffer.writeInt(this.options);
  }
}

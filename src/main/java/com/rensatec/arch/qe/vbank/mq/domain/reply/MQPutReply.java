/*
 * Carries a put message as an API header, a message descriptor and put options. The buffer
 * constructor decodes them in that order, and encode writes them back in that order followed by
 * four fixed bytes. The API header is parsed first because its objHdl tells the options parser
 * whether to read the extended block.
 */
package com.rensatec.arch.qe.vbank.mq.domain.reply;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Reply for MQPUT Mesage type
 *
 *
 */
@Accessors(fluent = true)
public class MQPutReply extends MQMessageReply {
  @Getter
  private final MQAPIHeader mqapiHeader;
  @Getter
  private final MQMessageDescriptor messageDescriptor;
  @Getter
  private final MQPutMessageOptions options;

  /**
   * @param header
   * @param buffer
   */
  public MQPutReply(MQMessageHeader header, ByteBuf buffer) {
    super(header);
    // Decoded messages are tagged MQPUT, while the four-part constructor tags MQPUT_REPLY.
    this.header().segmentType(SegmentType.MQPUT);
    mqapiHeader = new MQAPIHeader(buffer);
    messageDescriptor = new MQMessageDescriptor(buffer);
    options = new MQPutMessageOptions(this.mqapiHeader.objHdl(), buffer);
  }

  /**
   * @param header
   * @param apiHeader
   * @param messageDescriptor
   * @param options
   */
  public MQPutReply(MQMessageHeader header, MQAPIHeader apiHeader, MQMessageDescriptor messageDescriptor,
      MQPutMessageOptions options) {
    super(header);
    header.segmentType(SegmentType.MQPUT_REPLY);
    this.mqapiHeader = apiHeader;
    this.messageDescriptor = messageDescriptor;
    this.options = options;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder#encode(io.
   * netty.buffer.ByteBuf)
   */
  @Override
  public void encode(ByteBuf buffer) {
    // Overwrites objHdl on the shared header object before writing, so later callers of
    // mqapiHeader() see 4. The options keep their own objHdl, which still decides whether their
    // extended block is written.
    mqapiHeader().objHdl(0x00000004);
    mqapiHeader().encode(buffer);
    messageDescriptor().encode(buffer);
    options().encode(buffer);
    // Appends four fixed bytes, given as hex text, after the options.
    buffer.writeBytes(ByteBufUtil.decodeHexDump("0000016e"));
  }

}

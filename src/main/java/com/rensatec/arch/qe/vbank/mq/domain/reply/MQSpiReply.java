/*
 * Holds an SPI reply as an API header and an SPI header, plus object sections chosen by the SPI
 * header's type. The buffer constructor parses only the two headers. The section fields are set
 * only by the eight-argument constructor. encode sets objHdl to 6 and writes both headers. It then
 * writes spqu and spqo for QUERY, or spou, spoo and lpoo for OPEN; for any other type it writes
 * nothing more.
 */
package com.rensatec.arch.qe.vbank.mq.domain.reply;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQSpiHeader;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQSpiLPOO;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQSpiObject;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQSpiSPQO;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQSpiType;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class MQSpiReply extends MQMessageReply {
  @Getter
  private final MQAPIHeader apiHeader;
  @Getter
  private final MQSpiHeader spiHeader;
  /**
   * These section fields are not final and in this file are assigned only by the eight-argument
   * constructor.
   */
  @Getter
  private MQSpiObject spqu;
  @Getter
  private MQSpiObject spou;
  @Getter
  private MQSpiSPQO spqo;
  @Getter
  private MQSpiObject spoo;
  @Getter
  private MQSpiLPOO lpoo;
  /**
   * @param mqMessageHeader
   * @param buffer
   */
  public MQSpiReply(MQMessageHeader mqMessageHeader, ByteBuf buffer) {
    super(mqMessageHeader);
    this.header().segmentType(SegmentType.SPI_REPLY);
    apiHeader = new MQAPIHeader(buffer);
    // Bytes after the SPI header stay unread in the buffer for the caller.
    spiHeader = new MQSpiHeader(buffer);
  }
  /**
   * @param mqMessageHeader
   * @param apiHeader
   * @param spiHeader
   * @param spqu
   * @param spou
   * @param spoo
   * @param spqo
   * @param lpoo
   */
  public MQSpiReply(MQMessageHeader mqMessageHeader, MQAPIHeader apiHeader, MQSpiHeader spiHeader, MQSpiObject spqu, MQSpiObject spou, MQSpiObject spoo, MQSpiSPQO spqo, MQSpiLPOO lpoo) {
    // The parameters put spoo before spqo, which differs from the field order, so check the
    // argument order at call sites.
    super(mqMessageHeader);
    this.header().segmentType(SegmentType.SPI_REPLY);
    this.apiHeader = apiHeader;
    this.spiHeader = spiHeader;
    this.spqu = spqu;
    this.spou = spou;
    this.spoo = spoo;
    this.spqo = spqo;
    this.lpoo = lpoo;
  }
  /* (non-Javadoc)
   * @see com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder#encode(io.netty.buffer.ByteBuf)
   */
  @Override
  public void encode(ByteBuf buffer) {
    // Sets objHdl on the shared header object itself, so the change persists after encode.
    this.apiHeader.objHdl(0x00000006);
    this.apiHeader.encode(buffer);
    this.spiHeader.encode(buffer);
    // The write order within each branch is the wire order the reader expects.
    if (MQSpiType.QUERY == this.spiHeader.type()) {
      this.spqu.encode(buffer);
      this.spqo.encode(buffer);
    } else if (MQSpiType.OPEN == this.spiHeader.type()) {
      this.spou.encode(buffer);
      this.spoo.encode(buffer);
      this.lpoo.encode(buffer);
    }
  }

}

/*
 * Represents a connect request. It is an API header, a 48-character queue manager name, a
 * 28-character application name, an int type, a 32-byte token, two option ints and a
 * connect-options record. The five-argument constructor builds outgoing values with padded
 * strings. The buffer constructor parses the same fields in the same order, and encode writes them
 * back in that order. With single-byte characters the part after the API header is 48 + 28 + 4 +
 * 32 + 4 + 4 = 120 bytes before the connect options.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Class that contains CONN MQAPI Parameter list
 *
 * 
 */
@Accessors(fluent = true)
public class MQConn extends MQMessageReply {
  @Getter
  private MQAPIHeader apiHeader;
  @Getter
  private String qMGr;
  @Getter
  private String applName;
  @Getter
  private int applType;
  @Getter
  private byte[] accntTok;
  @Getter
  private int options;
  @Getter
  private int xOptions;
  @Getter
  private MQConnFConnectOption connectOption;

  /**
   * Constructor used by master flow(send to MQ/Middleware)
   * 
   * @param header
   * @param qMGr
   * @param prodId
   * @param mqmid
   * @param userId
   */
  public MQConn(MQMessageHeader header, String qMGr, String prodId, String mqmid, String userId) {
    super(header);
    this.header().segmentType(SegmentType.MQCONN);
    this.apiHeader = new MQAPIHeader();
    // A fixed value, not computed from this message's size.
    this.apiHeader.replyLent(0x00000138);
    // Guava padEnd never truncates, so a name longer than 48 characters stays long and shifts
    // every later field. A null qMGr throws on trim.
    this.qMGr = Strings.padEnd(qMGr.trim(), 48, ' ');
    this.applName = Strings.padEnd("WebSphere MQ Client for Java", 28, ' ');
    this.applType = 28;
    // The outgoing token is 32 zero bytes.
    this.accntTok = new byte[32];
    this.options = 3;
    this.xOptions = 0;
    this.connectOption = new MQConnFConnectOption(prodId, mqmid, userId);
  }

  /**
   * Constructor used by slave flow(Received from MQ/Middleware)
   *
   * @param header
   * @param in
   */
  public MQConn(MQMessageHeader header, ByteBuf in) {
    super(header);
    this.header().segmentType(SegmentType.MQCONN);
    // readBytes fills the whole array, consuming exactly 32 bytes.
    byte[] accntToken = new byte[32];
    this.apiHeader = new MQAPIHeader(in);
    this.qMGr = in.readCharSequence(48, CharsetUtil.UTF_8).toString();
    this.applName = in.readCharSequence(28, CharsetUtil.UTF_8).toString();
    this.applType = in.readInt();
    in.readBytes(accntToken);
    this.accntTok = accntToken;
    this.options = in.readInt();
    this.xOptions = in.readInt();
    this.connectOption = new MQConnFConnectOption(in);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder#encode(io.
   * netty.buffer. ByteBuf)
   */
  @Override
  public void encode(ByteBuf buffer) {
    // Strings are written at their own length, so their padded widths keep the offsets the reader
    // expects.
    this.apiHeader.encode(buffer);
    buffer.writeCharSequence(this.qMGr, CharsetUtil.UTF_8);
    buffer.writeCharSequence(this.applName, CharsetUtil.UTF_8);
    buffer.writeInt(this.applType);
    buffer.writeBytes(this.accntTok);
    buffer.writeInt(this.options);
    buffer.writeInt(this.xOptions);
    this.connectOption.encode(buffer);

  }

}

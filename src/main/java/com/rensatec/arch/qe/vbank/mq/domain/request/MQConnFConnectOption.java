/*
 * Maps a connect-options record of id, version, option, a 12-character product id, a 48-character
 * id and a user id. The buffer constructor reads 4 + 4 + 4 + 12 + 48 + 4 skipped + 8 = 84 bytes.
 * encode writes more: the same leading fields, then user id, filler and fixed text, for 140 bytes
 * with single-byte characters. Encoding a decoded record therefore does not give back its input
 * bytes.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Class to map MQCONNXF structure Similar to MQCNO but using extended fields
 *
 * 
 */
@Accessors(fluent = true)
public class MQConnFConnectOption implements IMQMessageEncoder {
  @Getter
  private String structId;
  @Getter
  private int version;
  @Getter
  private int option;
  @Getter
  private String prodid;
  @Getter
  private String userId;
  @Getter
  private String mqmid;
  @Getter
  private String unknowb01;

  public MQConnFConnectOption(String prodId, String mqmid, String userId) {
    this.structId = Strings.padEnd("FCNO", 4, ' ');
    this.version = 1;
    this.option = 0;
    // Trimmed and then padded; a value longer than the width is kept whole and shifts later
    // fields.
    this.prodid = Strings.padEnd(prodId.trim(), 12, ' ');
    this.mqmid = Strings.padEnd(mqmid.trim(), 48, ' ');
    // Stored as given; encode trims it and pads it to 8.
    this.userId = userId;
  }

  // MQCXNX
  public MQConnFConnectOption(ByteBuf in) {
    this.structId = in.readCharSequence(4, CharsetUtil.UTF_8).toString();
    this.version = in.readInt();
    this.option = in.readInt();
    this.prodid = in.readCharSequence(12, CharsetUtil.UTF_8).toString();
    this.mqmid = in.readCharSequence(48, CharsetUtil.UTF_8).toString();
    in.skipBytes(4); // extra length padd
    // The 8 bytes are kept with their padding.
    this.userId = in.readCharSequence(8, CharsetUtil.UTF_8).toString();

  }

  /*
   * (non-Javadoc)
   *
   * @see com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder#encode(io.
   * netty.buffer. ByteBuf)
   */
  @Override
  public void encode(ByteBuf buffer) {
    // MQCNO
    buffer.writeCharSequence(this.structId, CharsetUtil.UTF_8);
    buffer.writeInt(this.version);
    buffer.writeInt(this.option);

    // MQCD
    buffer.writeCharSequence(this.prodid, CharsetUtil.UTF_8);
    buffer.writeCharSequence(this.mqmid, CharsetUtil.UTF_8);
    // These four spaces sit at the offset the buffer constructor skips.
    buffer.writeCharSequence(Strings.padEnd("", 4, ' '), CharsetUtil.UTF_8); // longRmtPosfx
    // A null userId throws here; an id longer than 8 characters is written whole.
    buffer.writeCharSequence(Strings.padEnd(this.userId.trim(), 8, ' '),
        CharsetUtil.UTF_8);
    buffer.writeCharSequence(Strings.padEnd("", 4, ' '), CharsetUtil.UTF_8); // longPassword
    // 32 zero bytes, with no field behind them.
    buffer.writeBytes(new byte[32]); // unknown
    // A fixed 10-character text and 10 spaces end the record; neither is read back by the buffer
    // constructor.
    buffer.writeCharSequence(Strings.padEnd("TxSincrono", 10, ' '),
        CharsetUtil.UTF_8);
    buffer.writeCharSequence(Strings.padEnd("", 10, ' '), CharsetUtil.UTF_8);

  }

}

/*
 * Reads and writes a fixed put-options record in wire order. The record is a 4-character id, seven
 * ints and two 48-character strings, followed by six more ints only when objHdl is 6. The
 * no-argument constructor fills default values for an outgoing record. The buffer constructor
 * consumes the record from a ByteBuf, and encode writes the fields back in the same order, so a
 * decoded record encodes to the same layout. With single-byte characters the base record is 4 +
 * 7*4 + 48 + 48 = 128 bytes, or 152 bytes with the extended block.
 */
package com.rensatec.arch.qe.vbank.mq.domain.reply;

import com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class MQPutMessageOptions implements IMQMessageEncoder {
  @Getter
  private final String structId;
  @Getter
  private final int version;
  @Getter
  private final int options;
  @Getter
  private final int timeout;
  @Getter
  private final int context;
  @Getter
  private final int knDstCnt;
  @Getter
  private final int ukDstCnt;
  @Getter
  private final int inDstCnt;
  @Getter
  private final String resQName;
  @Getter
  private final String resQMgr;
  @Getter
  @Setter
  private int numRecs;
  @Getter
  @Setter
  private int pmrFlag;
  @Getter
  @Setter
  private int ofs1stPMR;
  @Getter
  @Setter
  private int off1stPR;
  @Getter
  @Setter
  private int adr1stPMR;
  @Getter
  @Setter
  private int adr1stRR;
  @Getter
  @Setter
  private int objHdl;

  public MQPutMessageOptions() {
    this.structId = Strings.padEnd("PMO", 4, ' ');
    this.version = 1;
    this.options = 0x00020404;
    this.timeout = 0;
    this.context = 0;
    this.knDstCnt = 0;
    this.ukDstCnt = 0;
    this.inDstCnt = 0;
    this.resQName = Strings.padEnd("", 48, ' ');
    this.resQMgr = Strings.padEnd("", 48, ' ');
    this.numRecs = 0;
    this.pmrFlag = 0;
    this.ofs1stPMR = 0;
    this.off1stPR = 0;
    this.adr1stPMR = 0;
    this.adr1stRR = 0;
  }

  /**
   * Reads from the reader index and advances it, so the next parser continues after this record.
   * The buffer must hold 128 bytes, or 152 when objHdl is 6, or Netty throws
   * IndexOutOfBoundsException.
   */
  public MQPutMessageOptions(int objHdl, ByteBuf buffer) {
    this.objHdl = objHdl;
    // Fixed byte counts are decoded as they are, with padding kept and not trimmed.
    this.structId = buffer.readCharSequence(4, CharsetUtil.UTF_8).toString();
    this.version = buffer.readInt();
    this.options = buffer.readInt();
    this.timeout = buffer.readInt();
    this.context = buffer.readInt();
    this.knDstCnt = buffer.readInt();
    this.ukDstCnt = buffer.readInt();
    this.inDstCnt = buffer.readInt();
    this.resQName = buffer.readCharSequence(48, CharsetUtil.UTF_8).toString();
    this.resQMgr = buffer.readCharSequence(48, CharsetUtil.UTF_8).toString();

    if (objHdl == 6) {
      this.numRecs = buffer.readInt();
      this.pmrFlag = buffer.readInt();
      this.ofs1stPMR = buffer.readInt();
      this.off1stPR = buffer.readInt();
      this.adr1stPMR = buffer.readInt();
      this.adr1stRR = buffer.readInt();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder#encode(io.netty.
   * buffer.ByteBuf)
   */
  @Override
  public void encode(ByteBuf buffer) {
    // Strings are written at their own length, so each must keep its padded width (4, 48, 48) or
    // every later field shifts.
    buffer.writeCharSequence(this.structId, CharsetUtil.UTF_8);
    buffer.writeInt(this.version);
    buffer.writeInt(this.options);
    buffer.writeInt(this.timeout);
    buffer.writeInt(this.context);
    buffer.writeInt(this.knDstCnt);
    buffer.writeInt(this.ukDstCnt);
    buffer.writeInt(this.inDstCnt);
    buffer.writeCharSequence(this.resQName, CharsetUtil.UTF_8);
    buffer.writeCharSequence(this.resQMgr, CharsetUtil.UTF_8);
    if (objHdl == 6) {
      buffer.writeInt(this.numRecs);
      buffer.writeInt(this.pmrFlag);
      buffer.writeInt(this.ofs1stPMR);
      buffer.writeInt(this.off1stPR);
      buffer.writeInt(this.adr1stPMR);
      buffer.writeInt(this.adr1stRR);
    }
  }

}

/*
 * Serializes a CICSRequest into three outbound buffers, written in this order: a 14-byte
 * transaction/user prefix, the header wrapped in "<IH>" and "</IH>", and the payload. writeHeader
 * picks the PS9 or PS10 layout from the header's runtime class. It writes the two-digit type and
 * every field at a fixed width, and returns where it reserved a 5-byte length slot. encode fills
 * that slot last with writeLength, once the closing tag is in place. The length therefore covers
 * the tagged header plus the payload but not the prefix.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

import com.rensatec.arch.qe.vbank.cics.domain.CICSInputSHeader;
import com.rensatec.arch.qe.vbank.cics.domain.PS10InputHeader;
import com.rensatec.arch.qe.vbank.cics.domain.PS9InputHeader;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.CharsetUtil;

import java.util.List;

/**
 * Sharable because the only fields are static constants.
 */
@ChannelHandler.Sharable
public class CICSSocketRequestEncoder extends MessageToMessageEncoder<CICSRequest> {

  private static final short PS9 = 26;
  private static final short PS10 = 10;

  /**
   * Tag name that writeStart and writeEnd put around the header.
   */
  private static final String IH = "IH";

  @Override
  protected void encode(ChannelHandlerContext ctx, CICSRequest msg, List<Object> out) throws Exception {
    ByteBuf trxCodeUser = ctx.alloc().buffer();
    // The transaction code is cut to at most 4 characters and padded to 4, e.g. "ABCDEFGH" becomes
    // "ABCD" and "AB" becomes "AB  ".
    trxCodeUser.writeCharSequence(
        Strings.padEnd(msg.header()
            .transactionCode()
            .substring(0, Math.min(msg.header().transactionCode().length(), 4)),
            4,
            ' '),
        CharsetUtil.ISO_8859_1);
    trxCodeUser.writeCharSequence(",", CharsetUtil.ISO_8859_1);
    // With the comma and the trailing space, the prefix is 4+1+8+1 = 14 bytes for a user of up to
    // 8 characters; padEnd never truncates, so a longer user lengthens it.
    trxCodeUser.writeCharSequence(Strings.padEnd(msg.header().user(), 8, ' '), CharsetUtil.ISO_8859_1);
    trxCodeUser.writeCharSequence(" ", CharsetUtil.ISO_8859_1);

    ByteBuf buffer = ctx.alloc().buffer();
    writeStart(IH, buffer);

    int lengthBufferIndex = writeHeader(buffer, msg.header());

    writeEnd(IH, buffer);

    // This must run after writeEnd so the 5 closing-tag bytes are counted; a PS9 tagged header is
    // 4+2+54+5 = 65 bytes, so a 100-byte payload gives 165, written as "00165".
    writeLength(lengthBufferIndex, buffer, buffer.readableBytes() + msg.content().readableBytes());

    // The order of these adds is the order the bytes go out on the wire.
    out.add(trxCodeUser);
    out.add(buffer);
    // retain gives the outbound write its own reference to the payload, which Netty releases after
    // writing.
    out.add(msg.content().retain());
  }

  private void writeLength(int lengthBufferIndex, ByteBuf buffer, int length) {
    // setCharSequence writes at an absolute index without moving the writer index, overwriting the
    // reserved slot in place; padStart only pads, so the length must fit in five digits.
    buffer.setCharSequence(lengthBufferIndex, Strings.padStart(Integer.toString(length), 5, '0'),
        CharsetUtil.ISO_8859_1);
  }

  private int writeHeader(ByteBuf buffer, CICSInputSHeader header) {
    // Any header that is not a PS9InputHeader is cast to PS10InputHeader.
    if (header instanceof PS9InputHeader) {
      return writePS9Header(buffer, (PS9InputHeader) header);
    } else {
      return writePS10Header(buffer, (PS10InputHeader) header);
    }
  }

  private int writePS10Header(ByteBuf buffer, PS10InputHeader ps10) {
    buffer.writeCharSequence(Short.toString(PS10),
        CharsetUtil.ISO_8859_1);

    // padEnd only pads, so each value must be no longer than its width or every later field
    // shifts.
    buffer.writeCharSequence(Strings.padEnd(ps10.accountingTerminal(), 8, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.user(), 8, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.clientContractId(), 8, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.transactionCode(), 8, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.userLogon(), 35, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.accessCode(), 35, ' '), CharsetUtil.ISO_8859_1);
    // Reserve 5 bytes for the total length, filled in later by writeLength
    int lengthBufferIndex = buffer.writerIndex();
    // Moving the writer index skips the slot without writing to it; the slot holds whatever the
    // buffer held until writeLength overwrites it.
    buffer.writerIndex(lengthBufferIndex + 5);
    buffer.writeCharSequence(Strings.padEnd(ps10.channel(), 2, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Character.toString(ps10.language()), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.managerUser(), 25, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.parentSpan(), 82, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.traceId(), 36, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.registryId(), 25, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.aap(), 12, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.app(), 12, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.userOrigin(), 12, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.ipOrigin(), 19, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.userAgent(), 200, ' '), CharsetUtil.ISO_8859_1);
    // Numeric fields are zero-padded on the left, unlike the space-padded text fields.
    buffer.writeCharSequence(Strings.padStart(ps10.authFlag(), 2, '0'), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padStart(ps10.authNumber(), 9, '0'), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.startDate(), 8, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps10.startTime(), 12, ' '), CharsetUtil.ISO_8859_1);
    // Six zero-padded digits, e.g. a timeout of 30 becomes "000030".
    buffer.writeCharSequence(Strings.padStart(Integer.toString(ps10.timeout()), 6, '0'), CharsetUtil.ISO_8859_1);
    return lengthBufferIndex;
  }

  private int writePS9Header(ByteBuf buffer, PS9InputHeader ps9) {
    buffer.writeCharSequence(Short.toString(PS9),
        CharsetUtil.ISO_8859_1);

    buffer.writeCharSequence(Strings.padEnd(ps9.logicalTerminal(), 8, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps9.accountingTerminal(), 8, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps9.user(), 8, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps9.sequenceNumber(), 8, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps9.transactionCode(), 8, ' '), CharsetUtil.ISO_8859_1);
    // Two zero-padded digits, e.g. code 2 becomes "02".
    buffer.writeCharSequence(Strings.padStart(Integer.toString(ps9.functionCode().getCode()), 2, '0'),
        CharsetUtil.ISO_8859_1);
    // Reserve 5 bytes for the total length, filled in later by writeLength
    int lengthBufferIndex = buffer.writerIndex();
    buffer.writerIndex(lengthBufferIndex + 5);
    // Each of these codes takes one byte in the layout, so it must be a single digit.
    buffer.writeCharSequence(Integer.toString(ps9.commitIndicator().getCode()), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Integer.toString(ps9.messageType().getCode()), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Character.toString(ps9.processType().getValue()), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Strings.padEnd(ps9.channel(), 2, ' '), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Character.toString(ps9.preformattingIndicator().getValue()), CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(Character.toString(ps9.language()), CharsetUtil.ISO_8859_1);
    return lengthBufferIndex;
  }

  private void writeStart(CharSequence tag, ByteBuf buffer) {
    buffer.writeCharSequence("<", CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(tag, CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(">", CharsetUtil.ISO_8859_1);
  }

  private void writeEnd(CharSequence tag, ByteBuf buffer) {
    buffer.writeCharSequence("</", CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(tag, CharsetUtil.ISO_8859_1);
    buffer.writeCharSequence(">", CharsetUtil.ISO_8859_1);
  }
}

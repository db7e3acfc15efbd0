/*
 * Netty outbound encoder that turns an IMSUserWrittenRequest into one length-prefixed frame: IRM
 * header fields, the user-written section, then a message segment with its own length. A client ID
 * stored on the channel overrides the request's. Enums go out through getValue and flag sets
 * through FlagsUtils.calculateFlag.
 */
package com.rensatec.arch.qe.vbank.ims.coder;

import com.rensatec.arch.qe.vbank.ims.domain.IMSUserWrittenRequest;
import com.rensatec.arch.qe.vbank.ims.flags.FlagsUtils;
import com.rensatec.arch.qe.vbank.ims.proxy.IMSClientChannelFactory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.CharsetUtil;

/**
 * One instance can sit in many pipelines because its only field is a static constant, so encode
 * keeps no per-channel state.
 */
@ChannelHandler.Sharable
public class IMSUserWrittenRequestEncoder extends MessageToByteEncoder<IMSUserWrittenRequest> {
  private static final int MESSAGE_END = 4;

  @Override
  protected void encode(
    final ChannelHandlerContext ctx,
    final IMSUserWrittenRequest msg, final ByteBuf out) throws Exception {

    // 0-3h LL
    final int lengthIndex = out.writerIndex();
    // Reserves four bytes for the total length, which is filled in at the end once the frame size
    // is known.
    out.writerIndex(lengthIndex + 4);
    out.writeShort(80).writeByte(msg.irm().architecturalLevel().getValue()).writeByte(FlagsUtils.calculateFlag(msg.irm().f0()));
    // Strings are padded with trailing spaces to the given length.
    out.writeCharSequence(padding(msg.irm().messageId(), 8), CharsetUtil.ISO_8859_1);
    out.writeShort(msg.irm().nakReasonCode())
      .writeShort(msg.irm().reserved())
      .writeByte(FlagsUtils.calculateFlag(msg.irm().f5()))
      .writeByte(msg.irm().timeout())
      .writeByte(msg.irm().socketConnectionType().getValue())
      .writeByte(msg.irm().encodingSchema().getValue());
    final String clientId = ctx.channel().attr(IMSClientChannelFactory.IMS_CLIENT_ID).get();
    // If both the channel attribute and the request's clientId are null, Guava's firstNonNull
    // throws NullPointerException.
    out.writeCharSequence(padding(MoreObjects.firstNonNull(clientId, msg.irm().clientId()), 8), CharsetUtil.ISO_8859_1);
    // IMS User Written
    out.writeByte(FlagsUtils.calculateFlag(msg.imsUserWrittenMessage().f1()))
      .writeByte(msg.imsUserWrittenMessage().commitMode().getValue())
      .writeByte(FlagsUtils.calculateFlag(msg.imsUserWrittenMessage().f3flags()))
      .writeByte(msg.imsUserWrittenMessage().messageType().getValue());
    out.writeCharSequence(padding(msg.imsUserWrittenMessage().transactionCode(), 8), CharsetUtil.ISO_8859_1);
    out.writeCharSequence(padding(msg.imsUserWrittenMessage().datastoreName(), 8), CharsetUtil.ISO_8859_1);
    out.writeCharSequence(padding(msg.imsUserWrittenMessage().logicalTerminal(), 8), CharsetUtil.ISO_8859_1);
    out.writeCharSequence(padding(msg.imsUserWrittenMessage().racfUserId(), 8), CharsetUtil.ISO_8859_1);
    out.writeCharSequence(padding(msg.imsUserWrittenMessage().racfGroupName(), 8), CharsetUtil.ISO_8859_1);
    out.writeCharSequence(padding(msg.imsUserWrittenMessage().racfPassword(), 8), CharsetUtil.ISO_8859_1);
    // Message
    out
      .writeShort(msg.content().readableBytes() + MESSAGE_END)
      .writeShort(0);
    // Empty content gets only the segment header with length 4. Otherwise the body is followed by
    // a 4-byte end marker; for 10 content bytes the header holds 14.
    if (msg.content().isReadable()) {
      out
        .writeBytes(msg.content())
        .writeShort(MESSAGE_END) // LL
        .writeShort(0); // ZZ
    }
    // The total counts its own four bytes. With 8-character fields and 10 content bytes: 32 header
    // + 52 user-written + 4 + 10 + 4 = 102.
    out.setInt(lengthIndex, out.writerIndex() - lengthIndex);
  }

  /**
   * Strings.padEnd only pads, so a value longer than length is written whole and shifts every
   * later field.
   */
  private CharSequence padding(final String str, final int length) {
    return str == null ? // avoid NPE
      Strings.padEnd("", length, ' ') :
      Strings.padEnd(str, length, ' ');
  }
}

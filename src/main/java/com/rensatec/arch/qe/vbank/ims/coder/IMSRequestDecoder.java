/*
 * Turns one inbound buffer into an IMSUserWrittenRequest by reading a fixed layout in order: the
 * IRM header, then the user-written header with transaction code, datastore and credentials, then
 * one length-prefixed transaction segment and, for MessageType.NONE, a trailing end-of-message
 * segment. Every field is read by position with no length checks, so a short buffer makes a read
 * throw IndexOutOfBoundsException. Byte-coded fields go through readByteEnum and flag bytes
 * through FlagsUtils.getFlags.
 */
package com.rensatec.arch.qe.vbank.ims.coder;

import com.rensatec.arch.qe.vbank.ims.domain.ArchitecturalLevel;
import com.rensatec.arch.qe.vbank.ims.domain.ByteEnum;
import com.rensatec.arch.qe.vbank.ims.domain.CommitMode;
import com.rensatec.arch.qe.vbank.ims.domain.EncodingSchema;
import com.rensatec.arch.qe.vbank.ims.domain.F0;
import com.rensatec.arch.qe.vbank.ims.domain.F1;
import com.rensatec.arch.qe.vbank.ims.domain.F3;
import com.rensatec.arch.qe.vbank.ims.domain.F5;
import com.rensatec.arch.qe.vbank.ims.domain.IMSUserWrittenMessage;
import com.rensatec.arch.qe.vbank.ims.domain.IMSUserWrittenRequest;
import com.rensatec.arch.qe.vbank.ims.domain.IRMPart;
import com.rensatec.arch.qe.vbank.ims.domain.MessageType;
import com.rensatec.arch.qe.vbank.ims.domain.SocketConnectionType;
import com.rensatec.arch.qe.vbank.ims.flags.FlagsUtils;
import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.EnumSet;
import java.util.List;

@ChannelHandler.Sharable
public class IMSRequestDecoder extends MessageToMessageDecoder<ByteBuf> {
  @Override
  protected void decode(final ChannelHandlerContext ctx, final ByteBuf msg, final List<Object> out) throws Exception {
    final short imsLength = msg.readShort();
    final ArchitecturalLevel archLevel = readByteEnum(msg, ArchitecturalLevel.class);
    final EnumSet<F0> f0 = FlagsUtils.getFlags(msg.readByte(), F0.class);
    // Each name field is a fixed 8 bytes decoded as UTF-8; no trimming is done, so padding stays
    // in the string.
    final String messageId = msg.readSlice(8).toString(CharsetUtil.UTF_8);
    final short nakReasonCode = msg.readShort();
    final short reservedField = msg.readShort();
    final EnumSet<F5> f5 = FlagsUtils.getFlags(msg.readByte(), F5.class);
    final byte timeout = msg.readByte();
    final SocketConnectionType socketConnectionType = readByteEnum(msg, SocketConnectionType.class);
    final EncodingSchema encodingSchema = readByteEnum(msg, EncodingSchema.class);
    final String clientId = msg.readSlice(8).toString(CharsetUtil.UTF_8);

    final IRMPart irmPart = IRMPart.builder().imsLength(imsLength).architecturalLevel(archLevel).f0(f0).messageId(messageId)
      .nakReasonCode(nakReasonCode).reserved(reservedField).f5(f5).timeout(timeout).socketConnectionType(socketConnectionType)
      .encodingSchema(encodingSchema).clientId(clientId).build();

    final EnumSet<F1> f1 = FlagsUtils.getFlags(msg.readByte(), F1.class);
    final CommitMode commitMode = readByteEnum(msg, CommitMode.class);
    final EnumSet<F3> f3flags = FlagsUtils.getFlags(msg.readByte(), F3.class);
    final MessageType messageType = readByteEnum(msg, MessageType.class);
    final String transactionCode = msg.readSlice(8).toString(CharsetUtil.UTF_8);
    final String dataStore = msg.readSlice(8).toString(CharsetUtil.UTF_8);
    final String logicalTerminal = msg.readSlice(8).toString(CharsetUtil.UTF_8);

    final String racfUserId = msg.readSlice(8).toString(CharsetUtil.UTF_8);
    final String racfGroup = msg.readSlice(8).toString(CharsetUtil.UTF_8);
    final String racfPassword = msg.readSlice(8).toString(CharsetUtil.UTF_8);

    final IMSUserWrittenMessage imsUserWritten = IMSUserWrittenMessage.builder().f1(f1).commitMode(commitMode).f3flags(f3flags)
      .messageType(messageType).transactionCode(transactionCode).datastoreName(dataStore).logicalTerminal(logicalTerminal)
      .racfUserId(racfUserId).racfGroupName(racfGroup).racfPassword(racfPassword).build();

    // Example: a segment length of 20 yields a 16-byte content slice; a length below 4 gives a
    // negative size and readRetainedSlice throws.
    final short transactionLength = msg.readShort();
    final short transactionReserved = msg.readShort();
    // the segment length includes its own length and reserved fields (2 bytes each)
    final ByteBuf content = msg.readRetainedSlice(transactionLength - 4);
    // For types other than NONE the segment length itself must equal 4, so only an empty segment
    // passes the check below.
    short endOfMessage = transactionLength;

    // A NONE message carries a separate end-of-message segment: its 2-byte length, which must be
    // 4, then 2 skipped bytes.
    if (messageType == MessageType.NONE) {
      endOfMessage = msg.readShort();
      msg.skipBytes(2);
    }
    Preconditions.checkState(endOfMessage == 4, "Expected EOM");
    // content is a retained slice, so it outlives the release of msg that MessageToMessageDecoder
    // performs after decode; the request now holds that reference.
    out.add(new IMSUserWrittenRequest(irmPart, imsUserWritten, transactionReserved, content));
  }

  /**
   * Maps one read byte to the enum constant whose getValue matches, scanning constants in
   * declaration order so the first match wins; an unknown byte throws IllegalStateException, which
   * aborts the whole decode.
   */
  public static <T extends ByteEnum> T readByteEnum(final ByteBuf byteBuff, final Class<T> enumClass) {
    final byte readedByte = byteBuff.readByte();
    for (final T enumValue : enumClass.getEnumConstants()) {
      if (enumValue.getValue() == readedByte) {
        return enumValue;
      }
    }
    throw new IllegalStateException("Unkwnown " + enumClass.getName() + " for byte value " + readedByte);
  }
}

/*
 * Splits a response buffer into segments and emits one object per segment: a complete status
 * message, a request status message or response data. Each segment is a 2-byte length, a 2-byte
 * part whose meaning depends on the kind, then data; the kind is chosen by the marker text at the
 * start of the data, with the complete status marker tested first.
 */
package com.rensatec.arch.qe.vbank.ims.coder;

import com.rensatec.arch.qe.vbank.ims.domain.CSMFlag1;
import com.rensatec.arch.qe.vbank.ims.domain.CSMPrlvlFlag;
import com.rensatec.arch.qe.vbank.ims.domain.CompleteStatusMesssageResponse;
import com.rensatec.arch.qe.vbank.ims.domain.DefaultIMSResponseData;
import com.rensatec.arch.qe.vbank.ims.domain.DefaultRequestStatusMessageResponse;
import com.rensatec.arch.qe.vbank.ims.domain.RSMFlag1;
import com.rensatec.arch.qe.vbank.ims.flags.FlagsUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.EnumSet;
import java.util.List;

@ChannelHandler.Sharable
public class IMSResponseDecoder extends MessageToMessageDecoder<ByteBuf> {
  @Override
  protected void decode(final ChannelHandlerContext ctx, final ByteBuf msg, final List<Object> out) throws Exception {
    while (msg.isReadable()) {
      // the segment length includes the length field and the 2-byte specific part
      final short segmentLength = (short) (msg.readShort() - 4);
      // Example: a length field of 12 leaves 8 data bytes after these 2 specific bytes.
      final ByteBuf specificPart = msg.readSlice(2);
      final ByteBuf segmentData = msg.readSlice(segmentLength);
      if (isCompleteStatusMessageSegment(segmentData)) {
        final EnumSet<CSMFlag1> csmFlag1 = FlagsUtils.getFlags(specificPart.readByte(), CSMFlag1.class);
        final EnumSet<CSMPrlvlFlag> csmPrlvlFlag = FlagsUtils.getFlags(specificPart.readByte(), CSMPrlvlFlag.class);
        out.add(new CompleteStatusMesssageResponse(csmFlag1, csmPrlvlFlag));
      } else if (isRequestStatusMessageSegment(segmentData)) {
        final EnumSet<RSMFlag1> rsmFlag1 = FlagsUtils.getFlags(specificPart.readByte(), RSMFlag1.class);
        // The reason byte is sign-extended into the short.
        final short otmaReasonCode = specificPart.readByte();
        // The marker check left the reader index past the marker, so these reads get the two codes
        // that follow it.
        final int returnCode = segmentData.readInt();
        final int reasonCode = segmentData.readInt();
        out.add(new DefaultRequestStatusMessageResponse(rsmFlag1, otmaReasonCode, returnCode, reasonCode));
      } else {
        // Data segments keep a retained slice, which stays valid after MessageToMessageDecoder
        // releases msg; the specific part is read as the reserved short.
        out.add(new DefaultIMSResponseData(specificPart.readShort(), segmentData.retain()));
      }
    }
  }

  private boolean isRequestStatusMessageSegment(final ByteBuf data) {
    return checkMessage(data, DefaultRequestStatusMessageResponse.REQUEST_STATUS_MESSAGE);
  }

  private boolean isCompleteStatusMessageSegment(final ByteBuf data) {
    return checkMessage(data, CompleteStatusMesssageResponse.COMPLETE_STATUS_MESSAGE);
  }

  /**
   * Peeks at the marker without moving the reader index. A segment shorter than the marker is data.
   * On a miss, the slice's reader index goes back to its marked start.
   */
  private boolean checkMessage(final ByteBuf data, final String message) {
    final int messageLength = message.length();
    // Reading at an explicit index leaves the reader index alone, and Math.min lets a shorter
    // segment compare as a mismatch instead of throwing.
    final String prefix = data.toString(data.readerIndex(), Math.min(messageLength, data.readableBytes()), CharsetUtil.ISO_8859_1);
    if (prefix.equals(message)) {
      data.skipBytes(messageLength);
      return true;
    } else {
      data.resetReaderIndex();
      return false;
    }
  }
}

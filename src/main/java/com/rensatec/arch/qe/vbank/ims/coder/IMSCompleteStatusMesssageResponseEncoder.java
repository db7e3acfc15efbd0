/*
 * Encodes a complete status message as one buffer: a 2-byte length, the two flag sets each packed
 * into one byte by FlagsUtils, then the fixed marker text in ISO-8859-1.
 */
package com.rensatec.arch.qe.vbank.ims.coder;

import com.rensatec.arch.qe.vbank.ims.domain.CompleteStatusMesssageResponse;
import com.rensatec.arch.qe.vbank.ims.flags.FlagsUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.CharsetUtil;

import java.util.List;

@ChannelHandler.Sharable
public class IMSCompleteStatusMesssageResponseEncoder extends MessageToMessageEncoder<CompleteStatusMesssageResponse> {
  @Override
  protected void encode(final ChannelHandlerContext ctx, final CompleteStatusMesssageResponse msg, final List<Object> out) throws Exception {
    final ByteBuf buffer = ctx.alloc().buffer();
    // The length is 12: its own 2 bytes, the two flag bytes and 8 bytes for the marker written
    // below.
    buffer.writeShort(Short.BYTES + Byte.BYTES + Byte.BYTES + 8);
    buffer.writeByte(FlagsUtils.calculateFlag(msg.flag1()));
    buffer.writeByte(FlagsUtils.calculateFlag(msg.csmPrlvlFlags()));
    buffer.writeCharSequence(CompleteStatusMesssageResponse.COMPLETE_STATUS_MESSAGE, CharsetUtil.ISO_8859_1);
    out.add(buffer);
  }

}

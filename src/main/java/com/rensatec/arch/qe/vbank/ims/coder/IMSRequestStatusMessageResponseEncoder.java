/*
 * Encodes a request status message: a 4-byte total length, a 2-byte segment length, one flag byte,
 * the OTMA reason code, the marker text in ISO-8859-1, then the return and reason codes as ints.
 */
package com.rensatec.arch.qe.vbank.ims.coder;

import com.rensatec.arch.qe.vbank.ims.domain.DefaultRequestStatusMessageResponse;
import com.rensatec.arch.qe.vbank.ims.domain.RequestStatusMessageResponse;
import com.rensatec.arch.qe.vbank.ims.flags.FlagsUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.CharsetUtil;

import java.util.List;

@ChannelHandler.Sharable
public class IMSRequestStatusMessageResponseEncoder extends MessageToMessageEncoder<RequestStatusMessageResponse> {
  @Override
  protected void encode(final ChannelHandlerContext ctx, final RequestStatusMessageResponse msg, final List<Object> out)
    throws Exception {

    final ByteBuf buffer = ctx.alloc().buffer();
    // The total of 24 counts this int too; the segment length below is 20, the same fields minus
    // this int, both allowing 8 bytes for the marker.
    buffer.writeInt(Integer.BYTES + Short.BYTES + Byte.BYTES + Byte.BYTES + 8 + Integer.BYTES + Integer.BYTES);
    buffer.writeShort(Short.BYTES + Byte.BYTES + Byte.BYTES + 8 + Integer.BYTES + Integer.BYTES);
    buffer.writeByte(FlagsUtils.calculateFlag(msg.flag1()));
    // writeByte keeps only the low 8 bits of the short reason code.
    buffer.writeByte(msg.otmaReasonCode());
    buffer.writeCharSequence(DefaultRequestStatusMessageResponse.REQUEST_STATUS_MESSAGE, CharsetUtil.ISO_8859_1);

    buffer.writeInt(msg.returnCode());
    buffer.writeInt(msg.reasonCode());
    out.add(buffer);
  }
}

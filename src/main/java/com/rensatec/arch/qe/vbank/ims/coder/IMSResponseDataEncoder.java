/*
 * Encodes response data as a 4-byte total length and a segment of 2-byte length, 2-byte reserved
 * value and the content, and for a FullIMSResponse adds a CompleteStatusMesssageResponse as a
 * second output for its own encoder.
 */
package com.rensatec.arch.qe.vbank.ims.coder;

import com.rensatec.arch.qe.vbank.ims.domain.CSMPrlvlFlag;
import com.rensatec.arch.qe.vbank.ims.domain.CompleteStatusMesssageResponse;
import com.rensatec.arch.qe.vbank.ims.domain.FullIMSResponse;
import com.rensatec.arch.qe.vbank.ims.domain.IMSResponseData;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.EnumSet;
import java.util.List;

@ChannelHandler.Sharable
public class IMSResponseDataEncoder extends MessageToMessageEncoder<IMSResponseData> {
  @Override
  protected void encode(final ChannelHandlerContext ctx, final IMSResponseData msg, final List<Object> out) throws Exception {
    final ByteBuf buffer = ctx.alloc().buffer();
    // total length: headers (8) + content + complete status message segment (12)
    buffer.writeInt(8 + msg.content().readableBytes() + 12);
    // Example: 10 content bytes give a segment length of 14 and a total of 30.
    buffer.writeShort(4 + msg.content().readableBytes());
    buffer.writeShort(msg.reserved());
    // writeBytes advances the content's reader index, which is why its size is read before this
    // line.
    buffer.writeBytes(msg.content());
    out.add(buffer);

    if (msg instanceof FullIMSResponse) {
      out.add(new CompleteStatusMesssageResponse(((FullIMSResponse) msg).f1(), EnumSet.of(CSMPrlvlFlag.CM0_ACK_NOWAIT)));
    }
  }
}

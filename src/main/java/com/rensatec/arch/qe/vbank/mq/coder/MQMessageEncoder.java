/*
 * Writes each outgoing MQ reply as a frame: the header struct's type name padded with spaces to
 * four characters, a four-byte length, then the encoded header and reply body. It keeps no
 * per-channel state, which is why it can be shared.
 */
package com.rensatec.arch.qe.vbank.mq.coder;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessage;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.CharsetUtil;

@ChannelHandler.Sharable
public class MQMessageEncoder extends MessageToByteEncoder<MQMessage> {

    @Override
    protected void encode(final ChannelHandlerContext ctx, final MQMessage msg,
                          final ByteBuf out) throws Exception {

        out.writeCharSequence(Strings.padEnd(msg.header().struct().type().name(), 4, ' '), CharsetUtil.UTF_8);
        ByteBuf buffer = ctx.alloc().buffer();
        msg.header().encode(buffer);
        if (msg instanceof MQMessageReply) {
            ((MQMessageReply) msg).encode(buffer);
            // The length covers the whole frame, including the eight bytes for the id and this
            // int, so a 28-byte body gives 36.
            out.writeInt(buffer.readableBytes() + 8);
            out.writeBytes(buffer);
            buffer.release();
        } else {
            // The scratch buffer is released before a non-reply message is rejected.
            buffer.release();
            throw new UnsupportedOperationException();
        }
    }


}

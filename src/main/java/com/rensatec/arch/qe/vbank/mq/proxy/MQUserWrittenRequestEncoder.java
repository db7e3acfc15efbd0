/*
 * Netty encoder that frames outgoing MQ messages for the backend. Each frame holds the header's
 * structure type name padded with spaces to four characters, then a big-endian int total length,
 * then the encoded header followed by the type-specific body. Message types are matched in turn by
 * instanceof, and any type not listed throws UnsupportedOperationException.
 */
package com.rensatec.arch.qe.vbank.mq.proxy;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessage;
import com.rensatec.arch.qe.vbank.mq.domain.reply.MQAsyncMessage;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQClose;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQConn;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQInitialData;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQInq;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQOpen;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQPut;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQRequestMessages;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQSpi;
import com.rensatec.arch.qe.vbank.mq.domain.request.MQUserIdData;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.CharsetUtil;

public class MQUserWrittenRequestEncoder extends MessageToByteEncoder<MQMessage> {

  @Override
  protected void encode(ChannelHandlerContext ctx, MQMessage msg, ByteBuf out) throws Exception {

    // padEnd only lengthens, so a three-letter name gets one trailing space, while a name longer
    // than four characters is written whole and shifts the rest of the frame.
    out.writeCharSequence(Strings.padEnd(msg.header().struct().type().name(), 4, ' '),
        CharsetUtil.UTF_8);
    // The header and body go into a scratch buffer first because their length must be written
    // before them and is only known after encoding.
    ByteBuf buffer = ctx.alloc().buffer();
    msg.header().encode(buffer);
    // Each branch casts to the concrete type so its own encode writes the body after the header;
    // because the checks run in order, a class matching two branches takes the first.
    if (msg instanceof MQInitialData) {
      MQInitialData initialData = (MQInitialData) msg;
      initialData.encode(buffer);
    } else if (msg instanceof MQUserIdData) {
      MQUserIdData mqUserIdData = (MQUserIdData) msg;
      mqUserIdData.encode(buffer);
    } else if (msg instanceof MQConn) {
      MQConn mqConn = (MQConn) msg;
      mqConn.encode(buffer);
    } else if (msg instanceof MQOpen) {
      MQOpen mqOpen = (MQOpen) msg;
      mqOpen.encode(buffer);
    } else if (msg instanceof MQInq) {
      MQInq mqInq = (MQInq) msg;
      mqInq.encode(buffer);
    } else if (msg instanceof MQClose) {
      MQClose mqClose = (MQClose) msg;
      mqClose.encode(buffer);
    } else if (msg instanceof MQSpi) {
      MQSpi mqSpi = (MQSpi) msg;
      mqSpi.encode(buffer);
    } else if (msg instanceof MQPut) {
      MQPut mqPut = (MQPut) msg;
      mqPut.encode(buffer);
    } else if (msg instanceof MQRequestMessages) {
      MQRequestMessages mqRequestMessages = (MQRequestMessages) msg;
      mqRequestMessages.encode(buffer);
    } else if (msg instanceof MQAsyncMessage) {
      MQAsyncMessage mqAsyncMessage = (MQAsyncMessage) msg;
      mqAsyncMessage.encode(buffer);
    }else {
      throw new UnsupportedOperationException();
    }
    // 4 bytes of structure type plus 4 bytes of the length field itself
    int lenghtMessage = buffer.readableBytes() + 8;
    // For example, a 28-byte header and body gives 36 here, written as four big-endian bytes.
    out.writeInt(lenghtMessage);
    out.writeBytes(buffer);
    // The scratch buffer is released once its bytes have been copied into out.
    buffer.release();
  }

}

/*
 * Installed first on a channel, this handler waits until the two-digit header type has arrived. It
 * then replaces itself with a StringLengthFieldBasedFrameDecoder set up for that type, or closes
 * the connection on an unknown type. On the server side, a 14-byte prefix precedes "<IH>", so the
 * type sits at offset 18; on the client side it sits at offset 4.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

public class InitCICSLengthFieldBasedFrameDecoder extends ByteToMessageDecoder {

  private static final String PS9 = "26";
  private static final String PS10 = "10";

  private static final String DECODER_NAME = "frame-decoder";

  private final Type type;

  public enum Type {
    SERVER,
    CLIENT;
  }

  public InitCICSLengthFieldBasedFrameDecoder(Type type) {
    this.type = type;
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
    if (type == Type.SERVER) {
      // 20 = 14-byte prefix + 4-byte tag + 2-digit type.
      if (in.isReadable(20)) {
        initializeServerChannel(ctx, in);
      }
    } else {
      if (in.isReadable(6)) {
        initializeClientChannel(ctx, in);
      }
    }
  }

  private void initializeClientChannel(ChannelHandlerContext ctx, ByteBuf in) {
    // slice reads without moving the reader index, so the replacement decoder still sees the frame
    // from its first byte.
    String version = in.slice(0x4, 2).toString(CharsetUtil.UTF_8);
    if (version.equals(PS9)) {
      // 0x10 = 16 = 4 + 2 + 10 bytes of PS9 response fields before the length slot.
      ctx.pipeline().replace(this, DECODER_NAME, new StringLengthFieldBasedFrameDecoder(1 << 30, 0x10, 0x5, -21, 0x0, CharsetUtil.UTF_8));
    } else if (version.equals(PS10)){
      // 0x13a = 314 = 4 + 2 + 308 bytes of PS10 response fields before the length slot.
      ctx.pipeline().replace(this, DECODER_NAME, new StringLengthFieldBasedFrameDecoder(1 << 30, 0x13a, 0x5, -319, 0x0, CharsetUtil.UTF_8));
    } else {
      ctx.close();
    }
  }

  private void initializeServerChannel(ChannelHandlerContext ctx, ByteBuf in) {
    String version = in.slice(0x12, 2).toString(CharsetUtil.UTF_8);
    if (version.equals(PS9)) {
      // Offset 62 = 14 + 4 + 2 + 42 bytes of PS9 request fields before the reserved slot; 14
      // equals the prefix length.
      ctx.pipeline().replace(this, DECODER_NAME, new StringLengthFieldBasedFrameDecoder(1 << 30, 62, 5, -53, 14, CharsetUtil.UTF_8));
    } else if (version.equals(PS10)){
      // Offset 122 = 14 + 4 + 2 + 102 bytes of PS10 request fields before the slot.
      ctx.pipeline().replace(this, DECODER_NAME, new StringLengthFieldBasedFrameDecoder(1 << 30, 122, 5, -113, 14, CharsetUtil.UTF_8));
    } else {
      ctx.close();
    }
  }
}

/*
 * Parses an inbound response frame into a CICSResponse holding a typed header and the unread
 * payload, using the same steps as the request decoder with response widths. getOutputHeader skips
 * 4 bytes and reads the two-digit type. It hands a 15-byte slice to ps9Header or a 313-byte slice
 * to ps10Header, then skips 5 more bytes to leave the payload readable. An unknown type closes the
 * channel and emits nothing.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

import com.rensatec.arch.qe.vbank.cics.domain.CICSOutputSHeader;
import com.rensatec.arch.qe.vbank.cics.domain.CICSResponse;
import com.rensatec.arch.qe.vbank.cics.domain.PS10OutputHeader;
import com.rensatec.arch.qe.vbank.cics.domain.PS10ResponseType;
import com.rensatec.arch.qe.vbank.cics.domain.PS9OutputHeader;
import com.rensatec.arch.qe.vbank.cics.domain.PS9ResponseType;
import com.rensatec.arch.qe.vbank.cics.domain.ProcessControll;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

@ChannelHandler.Sharable
public class CICSSocketResponseDecoder extends MessageToMessageDecoder<ByteBuf> {

  private static final short PS9 = 26;
  private static final short PS10 = 10;

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf byteBuf, List<Object> list) throws Exception {
    CICSOutputSHeader header = getOutputHeader(byteBuf);
    if (header == null) {
      ctx.channel().close();
    } else {
      // retain keeps the buffer alive past the base class's release; the CICSResponse holder must
      // release it.
      list.add(new CICSResponse(header, byteBuf.retain()));
    }
  }

  private CICSOutputSHeader getOutputHeader(ByteBuf byteBuf) {
    byteBuf.skipBytes(4);
    // Non-digit type characters make parseShort throw rather than reach the null branch.
    short headerType = Short.parseShort(byteBuf.readCharSequence(2, CharsetUtil.ISO_8859_1).toString());
    if (headerType == PS9) {
      // ps9Header reads only 10 of these 15 bytes; the last 5 sit at frame offset 16, where the
      // client frame decoder reads the length.
      ByteBuf content = byteBuf.readSlice(15);
      byteBuf.skipBytes(5);
      return ps9Header(content);
    } else if (headerType == PS10) {
      // 313 = 2+8+35+35+11+200+2+9+6 bytes of fields plus the 5-byte length slot; 4+2+308 puts
      // that slot at frame offset 314.
      ByteBuf content = byteBuf.readSlice(313);
      byteBuf.skipBytes(5);
      return ps10Header(content);
    } else {
      return null;
    }
  }

  private PS10OutputHeader ps10Header(ByteBuf content) {
    // The two raw characters go untrimmed to PS10ResponseType.of.
    PS10ResponseType responseType = PS10ResponseType.of(content.readCharSequence(2, CharsetUtil.ISO_8859_1).toString());
    String clientId = content.readCharSequence(8, CharsetUtil.ISO_8859_1).toString().trim();
    String userLogon = content.readCharSequence(35, CharsetUtil.ISO_8859_1).toString().trim();
    String accessCode = content.readCharSequence(35, CharsetUtil.ISO_8859_1).toString().trim();
    String uuid = content.readCharSequence(11, CharsetUtil.ISO_8859_1).toString().trim();
    String userAgent = content.readCharSequence(200, CharsetUtil.ISO_8859_1).toString().trim();
    String authFlag = content.readCharSequence(2, CharsetUtil.ISO_8859_1)
        .toString().trim();
    String authNumber = content.readCharSequence(9, CharsetUtil.ISO_8859_1)
        .toString().trim();
    String executionTime = content.readCharSequence(6, CharsetUtil.ISO_8859_1)
        .toString().trim();
    // Consumes the trailing 5-byte length slot; since content is a slice, this does not move
    // byteBuf.
    content.skipBytes(5);

    return PS10OutputHeader.builder()
        .responseType(responseType)
        .clientId(clientId)
        .userLogon(userLogon)
        .accessCode(accessCode)
        .uuid(uuid)
        .userAgent(userAgent)
        .authFlag(authFlag)
        .authNumber(authNumber)
        .executionTime(executionTime)
        .build();

  }

  private PS9OutputHeader ps9Header(ByteBuf content) {
    // Response type and process control are one character each, read in that order before the
    // 8-byte sequence number.
    final PS9ResponseType responseType = readCharEnum(content, PS9ResponseType.class);
    final ProcessControll processControl = readCharEnum(content, ProcessControll.class);
    final String sequenceNumber = content.readCharSequence(8, CharsetUtil.ISO_8859_1).toString().trim();

    return PS9OutputHeader.builder()
        .responseType(responseType)
        .processControl(processControl)
        .sequenceNumber(sequenceNumber)
        .build();
  }

  private static char readChar(ByteBuf content) {
    return content.readCharSequence(1, CharsetUtil.ISO_8859_1).toString().charAt(0);
  }

  /**
   * Same lookup as in the request decoder: the first constant with a matching character wins, and
   * no match throws IllegalStateException.
   */
  public static <T extends CharEnum> T readCharEnum(ByteBuf content, Class<T> enumClass) {
    char value = readChar(content);
    for (T enumValue : enumClass.getEnumConstants()) {
      if (enumValue.getValue() == value) {
        return enumValue;
      }
    }
    throw new IllegalStateException("Unkwnown " + enumClass.getName() + " for byte value " + value);
  }
}

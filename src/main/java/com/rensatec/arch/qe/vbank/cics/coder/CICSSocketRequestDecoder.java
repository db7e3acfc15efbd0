/*
 * Parses an inbound request frame into a CICSRequest that carries a typed header and the unread
 * payload. getInputHeader skips 4 leading bytes and reads a two-digit header type. It hands a
 * fixed-size slice to ps9Header (54 bytes) or ps10Header (570 bytes), then skips 5 more bytes so
 * the reader index lands on the payload. Each field is read at a fixed width in ISO-8859-1 and
 * trimmed, matching the widths CICSSocketRequestEncoder pads to. An unknown header type closes the
 * channel and emits no message.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

import com.rensatec.arch.qe.vbank.cics.domain.CICSInputSHeader;
import com.rensatec.arch.qe.vbank.cics.domain.PS10InputHeader;
import com.rensatec.arch.qe.vbank.cics.domain.PS9InputHeader;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

/**
 * Sharable works here because the class holds no per-channel state, only static constants.
 */
@ChannelHandler.Sharable
public class CICSSocketRequestDecoder extends MessageToMessageDecoder<ByteBuf> {

  /**
   * Header type codes as they appear in the two ASCII digits after the first 4 bytes, e.g. "26"
   * parses to 26 for PS9.
   */
  private static final short PS9 = 26;
  private static final short PS10 = 10;

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf byteBuf, List<Object> list) throws Exception {
    // getInputHeader advances byteBuf's reader index past the header, so only the payload stays
    // readable afterwards.
    CICSInputSHeader header = getInputHeader(byteBuf);
    if (header == null) {
      ctx.channel().close();
    } else {
      // MessageToMessageDecoder releases its input once decode returns, so retain keeps the buffer
      // alive inside the CICSRequest, whose holder must release it.
      list.add(new CICSRequest(header, byteBuf.retain()));
    }
  }

  private CICSInputSHeader getInputHeader(ByteBuf byteBuf) {
    // These 4 bytes match the length of the "<IH>" tag the encoder writes before the header type.
    byteBuf.skipBytes(4);
    // parseShort throws NumberFormatException on non-digit characters, so the null branch is
    // reached only for a numeric type other than 26 or 10.
    short headerType = Short.parseShort(byteBuf.readCharSequence(2,CharsetUtil.ISO_8859_1).toString());
    if (headerType == PS9) {
      // readSlice shares memory with byteBuf and moves its reader index, so a read past the slice
      // throws instead of consuming payload; 54 = five 8-byte fields + 2-digit function code +
      // 5-byte length slot + 1+1+1+2+1+1.
      ByteBuf content = byteBuf.readSlice(54);
      // Skips 5 bytes, the length of the "</IH>" closing tag the encoder writes.
      byteBuf.skipBytes(5);
      return ps9Header(content);
    } else if (headerType == PS10) {
      // 570 is the sum of the PS10 widths read in ps10Header, including the 5 skipped length
      // bytes.
      ByteBuf content = byteBuf.readSlice(570);
      byteBuf.skipBytes(5);
      return ps10Header(content);
    } else {
      return null;
    }
  }

  private PS10InputHeader ps10Header(ByteBuf content) {
    String accountingTerminal = content.readCharSequence(8, CharsetUtil.ISO_8859_1).toString().trim();
    String user = content.readCharSequence(8, CharsetUtil.ISO_8859_1).toString().trim();
    String clientContractId = content.readCharSequence(8, CharsetUtil.ISO_8859_1).toString().trim();
    String transactionCode = content.readCharSequence(8, CharsetUtil.ISO_8859_1).toString().trim();
    String userLogon = content.readCharSequence(35, CharsetUtil.ISO_8859_1).toString().trim();
    String accessCode = content.readCharSequence(35, CharsetUtil.ISO_8859_1).toString().trim();
    // Skips the 5-byte slot the encoder fills with the zero-padded total length.
    content.skipBytes(5);
    String channel = content.readCharSequence(2, CharsetUtil.ISO_8859_1).toString().trim();
    // Language is one raw character and is not trimmed, so a space is kept.
    char language = readChar(content);
    String managerUser = content.readCharSequence(25, CharsetUtil.ISO_8859_1).toString().trim();
    String parentSpan = content.readCharSequence(82, CharsetUtil.ISO_8859_1).toString().trim();
    String traceId = content.readCharSequence(36, CharsetUtil.ISO_8859_1).toString().trim();
    String registryId = content.readCharSequence(25, CharsetUtil.ISO_8859_1).toString().trim();
    String aap = content.readCharSequence(12, CharsetUtil.ISO_8859_1).toString().trim();
    String app = content.readCharSequence(12, CharsetUtil.ISO_8859_1).toString().trim();
    String userOrigin = content.readCharSequence(12, CharsetUtil.ISO_8859_1).toString().trim();
    String ipOrigin = content.readCharSequence(19, CharsetUtil.ISO_8859_1).toString().trim();
    String userAgent = content.readCharSequence(200, CharsetUtil.ISO_8859_1).toString().trim();
    String authFlag = content.readCharSequence(2, CharsetUtil.ISO_8859_1).toString().trim();
    String authNumber = content.readCharSequence(9, CharsetUtil.ISO_8859_1).toString().trim();
    String startDate = content.readCharSequence(8, CharsetUtil.ISO_8859_1).toString().trim();
    String startTime = content.readCharSequence(12, CharsetUtil.ISO_8859_1).toString().trim();
    // Six blanks would trim to an empty string and make parseInt throw.
    int timeout = Integer.parseInt(content.readCharSequence(6, CharsetUtil.ISO_8859_1)
        .toString().trim());

    return PS10InputHeader.builder()
        .accountingTerminal(accountingTerminal)
        .user(user)
        .clientContractId(clientContractId)
        .transactionCode(transactionCode)
        .channel(channel)
        .language(language)
        .userLogon(userLogon)
        .accessCode(accessCode)
        .managerUser(managerUser)
        .parentSpan(parentSpan)
        .traceId(traceId)
        .registryId(registryId)
        .aap(aap)
        .app(app)
        .userOrigin(userOrigin)
        .ipOrigin(ipOrigin)
        .userAgent(userAgent)
        .authFlag(authFlag)
        .authNumber(authNumber)
        .startDate(startDate)
        .startTime(startTime)
        .timeout(timeout)
        .build();
  }

  private PS9InputHeader ps9Header(ByteBuf content) {
    String logicalTerminal = content.readCharSequence(8, CharsetUtil.ISO_8859_1).toString().trim();
    String accountingTerminal = content.readCharSequence(8, CharsetUtil.ISO_8859_1).toString().trim();
    String user = content.readCharSequence(8, CharsetUtil.ISO_8859_1).toString().trim();
    String sequenceNumber = content.readCharSequence(8, CharsetUtil.ISO_8859_1).toString().trim();
    String transactionCode = content.readCharSequence(8, CharsetUtil.ISO_8859_1).toString().trim();
    // Two digits such as "02" parse to code 2 and are matched against FunctionCode codes.
    FunctionCode functionCode = readCodeEnum(content, 2, FunctionCode.class);
    // In PS9 the 5-byte length slot sits right after the function code.
    content.skipBytes(5);
    CommitIndicator commitIndicator = readCodeEnum(content, 1, CommitIndicator.class);
    MessageType messageType = readCodeEnum(content, 1, MessageType.class);
    ProcessType processType = readCharEnum(content, ProcessType.class);
    String channel = content.readCharSequence(2, CharsetUtil.ISO_8859_1).toString().trim();
    PreformattingIndicator preformattingIndicator = readCharEnum(content, PreformattingIndicator.class);
    char language = readChar(content);
    return PS9InputHeader.builder()
        .logicalTerminal(logicalTerminal)
        .accountingTerminal(accountingTerminal)
        .user(user)
        .sequenceNumber(sequenceNumber)
        .transactionCode(transactionCode)
        .functionCode(functionCode)
        .commitIndicator(commitIndicator)
        .messageType(messageType)
        .processType(processType)
        .channel(channel)
        .preformattingIndicator(preformattingIndicator)
        .language(language)
        .build();
  }

  private static char readChar(ByteBuf content) {
    // ISO-8859-1 maps each byte to exactly one char, so the one-byte read always yields a
    // charAt(0).
    return content.readCharSequence(1, CharsetUtil.ISO_8859_1).toString().charAt(0);
  }

  /**
   * Scans the enum's constants for the first whose character equals the one read; no match throws
   * IllegalStateException, which fails decoding of the whole message.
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

  /**
   * The characters are parsed untrimmed, so a padding space makes parseInt throw
   * NumberFormatException; otherwise the constant whose getCode equals the number is returned, or
   * IllegalStateException is thrown.
   */
  public static <T extends CodeEnum> T readCodeEnum(ByteBuf content, int length, Class<T> enumClass) {
    String strCode = content.readCharSequence(length, CharsetUtil.ISO_8859_1).toString();
    int code = Integer.parseInt(strCode);
    for (T enumValue : enumClass.getEnumConstants()) {
      if (enumValue.getCode() == code) {
        return enumValue;
      }
    }
    throw new IllegalStateException("Unkwnown " + enumClass.getName() + " for byte value " + code);
  }
}

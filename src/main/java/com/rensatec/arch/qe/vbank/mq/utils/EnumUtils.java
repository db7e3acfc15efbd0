/*
 * Maps one byte read from a buffer to the enum constant whose value matches it.
 */
package com.rensatec.arch.qe.vbank.mq.utils;

import com.rensatec.arch.qe.vbank.mq.domain.base.ByteEnum;

import io.netty.buffer.ByteBuf;

public class EnumUtils {

  private EnumUtils() {
    throw new IllegalStateException("Utility class");
  }

  public static <T extends ByteEnum> T readByteEnum(ByteBuf byteBuff, Class<T> enumClass) {
    // The byte is consumed even when no constant matches, so the reader index has already moved
    // when the exception is thrown.
    byte readedByte = byteBuff.readByte();
    for (T enumValue : enumClass.getEnumConstants()) {
      if (enumValue.getValue() == readedByte) {
        return enumValue;
      }
    }
    throw new IllegalStateException(
        "Unkwnown " + enumClass.getName() + " for byte value " + readedByte);
  }

}

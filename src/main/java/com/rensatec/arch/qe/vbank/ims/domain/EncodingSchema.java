/*
 * Encoding choices written as the last fixed byte before the client ID; UNSET writes zero.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

public enum EncodingSchema implements ByteEnum {
  UTF8((byte) 0x01),
  UCS2((byte) 0x02),
  UNSET((byte) 0x00);

  private final byte value;

  EncodingSchema(final byte value) {
    this.value = value;
  }

  @Override
  public byte getValue() {
    return value;
  }
}

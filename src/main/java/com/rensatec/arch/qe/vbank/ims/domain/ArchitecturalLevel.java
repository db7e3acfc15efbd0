/*
 * Architectural levels 0 through 5, each carrying the byte the encoder writes into the request
 * header.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

public enum ArchitecturalLevel implements ByteEnum {
  ARCH0((byte) 0x00),
  ARCH1((byte) 0x01),
  ARCH2((byte) 0x02),
  ARCH3((byte) 0x03),
  ARCH4((byte) 0x04),
  ARCH5((byte) 0x05);

  private final byte value;

  ArchitecturalLevel(final byte value) {
    this.value = value;
  }

  @Override
  public byte getValue() {
    return value;
  }
}

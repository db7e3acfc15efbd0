/*
 * Maps the two commit modes to the byte written after the F1 flags byte.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

public enum CommitMode implements ByteEnum {
  COMMIT_THEN_SEND((byte) 0x40),
  SEND_THEN_COMMIT((byte) 0x20);

  private final byte value;

  CommitMode(final byte value) {
    this.value = value;
  }

  @Override
  public byte getValue() {
    return value;
  }
}

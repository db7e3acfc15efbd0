package com.rensatec.arch.qe.vbank.ims.domain;

import com.rensatec.arch.qe.vbank.ims.flags.ByteFlag;

/**
 * Flag bits for the F5 header byte written after the reserved field. The declaration order differs
 * from the bit order, since X_OPEN_ID (0x08) comes last, and bit 0x20 has no constant.
 */
public enum F5 implements ByteFlag {
  CLIENT_BUILT_OTMA_HEADERS((byte) 0b10000000),
  CLIENT_TRANSLATION((byte) 0b01000000),
  SINGLE_MESSAGE_WITH_WAIT((byte) 0b00010000),
  NO_AUTO_FLOW_MESSAGES((byte) 0b00000100),
  AUTO_FLOW_MESSAGES((byte) 0b00000010),
  SINGLE_MESSAGE((byte) 0b00000001),
  X_OPEN_ID((byte) 0b00001000);

  private final byte flag;

  F5(final byte value) {
    this.flag = value;
  }

  @Override
  public byte getFlag() {
    return flag;
  }
}

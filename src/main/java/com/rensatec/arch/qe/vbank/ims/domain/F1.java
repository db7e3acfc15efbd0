/*
 * Flag bits for the first byte of the user-written section; bits 0x40, 0x08 and 0x04 have no
 * constant.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import com.rensatec.arch.qe.vbank.ims.flags.ByteFlag;

public enum F1 implements ByteFlag {
  MFSREQ((byte) 0b10000000),
  UC((byte) 0b00100000),
  UCTC((byte) 0b00010000),
  NOWAIT((byte) 0b00000010),
  TRNEXP((byte) 0b00000001);

  private final byte flag;

  F1(final byte value) {
    this.flag = value;
  }

  @Override
  public byte getFlag() {
    return flag;
  }
}

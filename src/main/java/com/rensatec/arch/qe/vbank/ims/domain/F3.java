package com.rensatec.arch.qe.vbank.ims.domain;

import com.rensatec.arch.qe.vbank.ims.flags.ByteFlag;

/**
 * Flag bits for the third byte of the user-written section, taken from f3flags; the eight
 * constants cover every bit, from SYNC_CONFIRM at 0x01 to CANCID at 0x80.
 */
public enum F3 implements ByteFlag {
  SYNC_CONFIRM((byte) 0b00000001),
  SYNC_SYNCPT((byte) 0b00000010),
  PURGE((byte) 0b00000100),
  REROUT((byte) 0b00001000),
  ORDER((byte) 0b00010000),
  IPURG((byte) 0b00100000),
  DFS2082((byte) 0b01000000),
  CANCID((byte) 0b10000000);

  private final byte flag;

  F3(final byte value) {
    this.flag = value;
  }

  @Override
  public byte getFlag() {
    return flag;
  }
}

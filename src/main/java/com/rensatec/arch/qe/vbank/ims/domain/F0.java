/*
 * Flag bits for the header's F0 byte, taken from irm().f0(); UNSET is zero and so sets no bit.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import com.rensatec.arch.qe.vbank.ims.flags.ByteFlag;

public enum F0 implements ByteFlag {
  SYNONLY((byte) 0x80),
  SYNASYN((byte) 0x40),
  SYNCNAK((byte) 0x20),
  NAKRSN((byte) 0x10),
  EXTENS((byte) 0x04),
  XMLTD((byte) 0x01),
  XMLD((byte) 0x02),
  UNSET((byte) 0x00);

  private final byte value;

  F0(final byte value) {
    this.value = value;
  }

  @Override
  public byte getFlag() {
    return value;
  }
}

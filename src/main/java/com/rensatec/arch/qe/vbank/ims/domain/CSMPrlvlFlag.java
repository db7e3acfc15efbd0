/*
 * Flag values for the csmPrlvlFlags set; Lombok supplies the constructor and getFlag.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import com.rensatec.arch.qe.vbank.ims.flags.ByteFlag;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum CSMPrlvlFlag implements ByteFlag {
  /**
   * Value zero sets no bit.
   */
  BASE_RPTOCOL_LEVEL((byte) 0b00000000),
  RESERVED((byte) 0b00000001),
  CM0_ACK_NOWAIT((byte) 0b00000010);

  @Getter
  public final byte flag;
}

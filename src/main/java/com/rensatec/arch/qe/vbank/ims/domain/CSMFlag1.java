/*
 * Bit flags set in the high nibble, kept as sets on complete-status and full responses; Lombok
 * generates the constructor and getFlag.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import com.rensatec.arch.qe.vbank.ims.flags.ByteFlag;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum CSMFlag1 implements ByteFlag {
  QUEUED((byte) 0b10000000),
  COVERSATIONAL_OUTPUT((byte) 0b01000000),
  ACK_REQUIRED((byte) 0b00100000),
  PROTOCOL_LEVEL_AVAILABLE((byte) 0b00010000);

  @Getter
  public final byte flag;
}

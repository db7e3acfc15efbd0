package com.rensatec.arch.qe.vbank.cics.coder;

/**
 * Function code of a PS9 input header, two digits. Only "00" is known (no function asked for);
 * CICSSocketRequestDecoder rejects any other code.
 */
public enum FunctionCode implements CodeEnum {
  NONE(0);

  private final int value;

  FunctionCode(int value) {
    this.value = value;
  }

  @Override
  public int getCode() {
    return value;
  }
}

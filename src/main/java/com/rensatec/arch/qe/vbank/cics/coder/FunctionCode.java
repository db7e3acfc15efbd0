package com.rensatec.arch.qe.vbank.cics.coder;

/**
 * Function code of a PS9 input header, two digits.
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

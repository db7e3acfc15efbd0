/*
 * Commit indicator codes; lookups match the code, not the ordinal, so the declaration order 1, 0,
 * 2 is irrelevant.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

public enum CommitIndicator implements CodeEnum {
  MANAGED(1),
  OVERRIDE_NOT_ALLOWED(0),
  OVERRIDE_ALLOWED(2);

  private final int value;

  CommitIndicator(int value) {
    this.value = value;
  }

  @Override
  public int getCode() {
    return value;
  }
}

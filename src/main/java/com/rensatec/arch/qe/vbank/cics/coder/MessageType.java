/*
 * Message type codes written as one digit; there is no constant for 4, so a 4 read by readCodeEnum
 * throws IllegalStateException.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

public enum MessageType implements CodeEnum {
  NEW_REQUEST(1),
  AUTHORIZATION(2),
  CONVERSATION_SCROLL_INFO(3),
  CONVERSATION_CONTINUE(5),
  CONVERSATION_AUTHORIZATION(6),
  SHIFT_F12(7),
  MULTIDIMENSION_LIST(8);

  private final int value;

  MessageType(int value) {
    this.value = value;
  }

  @Override
  public int getCode() {
    return value;
  }
}

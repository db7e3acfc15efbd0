/*
 * Implemented by enums whose wire form is a decimal number, matched by readCodeEnum.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

@FunctionalInterface
public interface CodeEnum {

  int getCode();
}

/*
 * Implemented by enums whose wire form is one character, matched by readCharEnum.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

public interface CharEnum {

  char getValue();
}

/*
 * Contract for enums that map each constant to a single wire byte.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

@FunctionalInterface
public interface ByteEnum {

  byte getValue();
}

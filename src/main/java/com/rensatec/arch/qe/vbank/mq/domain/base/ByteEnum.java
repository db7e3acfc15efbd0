/*
 * Contract for enum-like types that expose a single byte code.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

public interface ByteEnum {
    byte getValue();
}

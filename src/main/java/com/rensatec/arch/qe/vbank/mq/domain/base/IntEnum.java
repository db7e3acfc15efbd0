/*
 * Contract for enum-like types that expose a single int code.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

public interface IntEnum {
    int getValue();
}

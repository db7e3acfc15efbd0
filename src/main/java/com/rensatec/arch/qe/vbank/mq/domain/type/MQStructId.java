/*
 * Enum holding the three struct ids TSH, TSHM and TSHC.
 */
package com.rensatec.arch.qe.vbank.mq.domain.type;

public enum  MQStructId {
    TSH,
    TSHM,
    TSHC
}

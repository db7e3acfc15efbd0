/*
 * Input header contract exposing the requesting user and transaction code.
 */
package com.rensatec.arch.qe.vbank.cics.domain;

public interface CICSInputSHeader {
    String user();

    String transactionCode();
}

/*
 * Input header created through a Lombok builder and read through fluent getters, so user() and
 * transactionCode() satisfy CICSInputSHeader. ProcessType and PreformattingIndicator are enums
 * that each map to a single character through getValue.
 */
package com.rensatec.arch.qe.vbank.cics.domain;

import com.rensatec.arch.qe.vbank.cics.coder.CommitIndicator;
import com.rensatec.arch.qe.vbank.cics.coder.FunctionCode;
import com.rensatec.arch.qe.vbank.cics.coder.MessageType;
import com.rensatec.arch.qe.vbank.cics.coder.PreformattingIndicator;
import com.rensatec.arch.qe.vbank.cics.coder.ProcessType;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
public class PS9InputHeader implements CICSInputSHeader {
    private final String logicalTerminal;
    private final String accountingTerminal;
    private final String user;
    private final String sequenceNumber;
    private final String transactionCode;
    private final FunctionCode functionCode;
    private final CommitIndicator commitIndicator;
    /**
     * How to receive conversational message from CICS
     */
    private final MessageType messageType;
    private final ProcessType processType;
    private final String channel;
    /**
     * Defines who formats the message: the terminal, the sending application or the CICS nucleus.
     */
    private final PreformattingIndicator preformattingIndicator;
    /**
     * Plain character with no enum mapping. Fields left unset on the builder stay null, and this
     * one becomes the zero char.
     */
    private final char language;

}

package com.rensatec.arch.qe.vbank.cics.domain;

import com.rensatec.arch.qe.vbank.cics.coder.CharEnum;

/**
 * Type of ABEND in header.
 */
public enum ProcessControll implements CharEnum {

    /**
     * No abend occurred when processing the request of the client.
     */
    NO_ERRORS('0'),
    /**
     * CICS has issued an abend, or a business error has occurred.
     */
    ABEND_ERROR('A');

    /**
     * Character raw value.
     */
    private final char value;

    /**
     * Raw header character: '0' means no abend, 'A' an abend or business error.
     */
    ProcessControll(char value) {
        this.value = value;
    }

    @Override
    public char getValue() {
        return value;
    }
}

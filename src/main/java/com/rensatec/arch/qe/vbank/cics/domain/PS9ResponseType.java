package com.rensatec.arch.qe.vbank.cics.domain;

import com.rensatec.arch.qe.vbank.cics.coder.CharEnum;

/**
 * Types of responses for a given transaction.
 */
public enum PS9ResponseType implements CharEnum {

    /**
     * Transaction is correct.
     */
    OK('1'),
    /**
     * Transaction is not done due to a format failure or sequence error.
     */
    NO_OK('2'),
    /**
     * Transaction could be correct but automatic roll backs are not executed.
     */
    CONFIRMATION_REQUESTED('3'),

    /**
     * Like {@link #OK}, but an automatic rollback has been executed at server
     * if it has not been confirmed.
     */
    OK_ROLLBACK('4'),
    /**
     * Like {@link #NO_OK}, but an automatic rollback has been executed at
     * server if it has not been confirmed.
     */
    NO_OK_ROLLBACK('5'),
    /**
     * Like {@link #CONFIRMATION_REQUESTED}, but an automatic rollback has been
     * executed at server if it has not been confirmed.
     */
    CONFIRMATION_REQUESTED_ROLLBACK('6');

    /**
     * Character raw value.
     */
    private final char value;

    /**
     * Each constant carries its raw header character; the codes must stay distinct, otherwise two
     * constants would share one raw value.
     */
    private PS9ResponseType(char value) {
        this.value = value;
    }

    /**
     * Returns the raw character for this constant, from '1' for OK to '6' for
     * CONFIRMATION_REQUESTED_ROLLBACK.
     */
    @Override
    public char getValue() {
        return value;
    }
}

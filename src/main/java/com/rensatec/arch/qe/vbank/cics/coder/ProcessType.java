/*
 * Maps the online and offline processing types to the single characters 'O' and 'F' returned by
 * getValue.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

/**
 * Defines processing type.
 */
public enum ProcessType implements CharEnum {
    ONLINE('O'), OFFLINE('F');

    private final char value;
    ProcessType(final char value) {
        this.value = value;
    }

    @Override
    public char getValue() {
        return value;
    }
}

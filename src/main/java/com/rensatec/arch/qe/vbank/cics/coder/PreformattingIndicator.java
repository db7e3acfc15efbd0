package com.rensatec.arch.qe.vbank.cics.coder;

/**
 * Formatting indicator of the message sent to the terminal.
 */
public enum PreformattingIndicator implements CharEnum {
    /**
     * Each constant maps to the single character returned by getValue.
     */
    YES('Y'), NO('N');
    
    private final char value;

    PreformattingIndicator(final char value) {
        this.value = value;
    }

    @Override
    public char getValue() {
        return value;
    }
}

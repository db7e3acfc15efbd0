package com.rensatec.arch.qe.vbank.cics.domain;

public enum PS10ResponseType {
    // OK
    OK("00"),
    // Something went wrong but it was recovered; reported to the user.
    OK_WITH_WARNING("04"),
    // An error occurred, no rollback performed.
    NOK_WITH_ERROR_NO_ROLLBACK("06"),
    // An error occurred, rollback performed.
    NOK_WITH_ERROR_ROLLBACK("08"),
    // Fatal 
    FATAL("12");

    private final String value;

    PS10ResponseType(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Finds the constant with this two-digit code. An unknown or null code returns null rather
     * than throwing, so callers must check.
     */
    public static PS10ResponseType of(final String value) {
        for (final PS10ResponseType it : values()) {
            if (it.value.equals(value)) {
                return it;
            }

        }
        return null;
    }

}

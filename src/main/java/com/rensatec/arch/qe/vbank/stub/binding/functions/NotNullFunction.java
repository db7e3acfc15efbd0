/*
 * Turns the exact text "$notNull()" into a MatchesNullField built with false.
 */
package com.rensatec.arch.qe.vbank.stub.binding.functions;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.MatchesNullField;

public class NotNullFunction extends FieldFunction {

    public NotNullFunction() {
        // The empty group gives process a group(1) to read, and build ignores that value.
        super("^\\$notNull\\(()\\)$");
    }

    @Override
    protected ContextField build(String value) {
        return new MatchesNullField(false);
    }

}

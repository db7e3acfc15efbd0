/*
 * Turns the exact text "$isNull()" into a MatchesNullField built with true.
 */
package com.rensatec.arch.qe.vbank.stub.binding.functions;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.MatchesNullField;

public class IsNullFunction extends FieldFunction {

    public IsNullFunction() {
        // The empty group gives process a group(1) to read, and build ignores that value.
        super("^\\$isNull\\(()\\)$");
    }

    @Override
    protected ContextField build(String value) {
        return new MatchesNullField(true);
    }

}

/*
 * Compiles the whole inner text of "$matches(...)" as a regex for a MatchesRegexField. The text is
 * not parsed into arguments.
 */
package com.rensatec.arch.qe.vbank.stub.binding.functions;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.MatchesRegexField;

import java.util.regex.Pattern;

public class MatchesFunction extends FieldFunction {

    public MatchesFunction() {
        super("^\\$matches\\((.*)\\)$");
    }

    @Override
    protected ContextField build(String value) {
        // Invalid regex syntax throws PatternSyntaxException.
        return new MatchesRegexField(Pattern.compile(value));
    }

}

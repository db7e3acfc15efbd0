/*
 * Base for field functions: each subclass supplies a pattern whose first group captures the call's
 * inner text, and turns that text into a field.
 */
package com.rensatec.arch.qe.vbank.stub.binding.functions;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FieldFunction {

    private final Pattern pattern;

    public FieldFunction(final String pattern) {
        // DOTALL lets ".*" groups span newlines in multi-line values.
        this.pattern = Pattern.compile(pattern, Pattern.DOTALL | Pattern.MULTILINE);
    }

    public ContextField process(final String value) {
        final Matcher matcher = pattern.matcher(value);
        // matches() requires the whole value to fit the pattern. A null return signals that the
        // value is not this function.
        if (matcher.matches()) {
            return build(matcher.group(1));
        }
        return null;
    }

    protected abstract ContextField build(final String value);

}

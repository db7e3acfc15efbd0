/*
 * Applies a regular expression to a field's string form and returns the first capture group.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class ExtractRegexField implements ContextField {

    @Getter
    private final ContextField field;

    @Getter
    private final Pattern pattern;

    @Override
    public Any get(BindingContext ctx) {
        Any fieldValue = field.get(ctx);
        final Matcher matcher = pattern.matcher(fieldValue.toString());
        // The whole string must match. With pattern "id-(\d+)" and value "id-42" the result is
        // "42", while a value that does not match yields JSON null. The pattern needs at least one
        // group, or group(1) throws.
        if (matcher.matches()) {
            String value = matcher.group(1);
            return Any.wrap(value);
        }
        return Any.wrapNull();
    }
}

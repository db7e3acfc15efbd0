/*
 * Checks a value's string form against a regular expression. Its get always returns JSON null, so
 * the useful result comes from isExpectedValue.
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
public class MatchesRegexField implements MatchingField {

    @Getter
    private final Pattern pattern;

    @Override
    public Any get(BindingContext ctx) {
        return Any.wrapNull();
    }

    @Override
    public boolean isExpectedValue(Any value) {
        final Matcher matcher = pattern.matcher(value.toString());
        // matches requires the whole string to match; a matching substring alone gives false.
        return matcher.matches();
    }

}

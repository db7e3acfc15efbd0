package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * With isNullField true, it accepts only null values; with false, only non-null values. As a plain
 * field it always resolves to null.
 */
@RequiredArgsConstructor
public class MatchesNullField implements MatchingField {

    @Getter
    private final boolean isNullField;

    @Override
    public Any get(BindingContext ctx) {
        return Any.wrapNull();
    }

    @Override
    public boolean isExpectedValue(Any value) {
        // isNull	Null	Result
        // true	true	true
        // true	false	false
        // false	true	false
        // false	false	true
        return isNullField == (value.object() == null);
    }

}

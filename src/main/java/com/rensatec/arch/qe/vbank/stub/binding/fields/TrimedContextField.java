/*
 * Converts another field's value to its string form and strips leading and trailing whitespace, so
 * "  42 " becomes the JSON string "42".
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class TrimedContextField implements ContextField {

    @Getter
    private final ContextField source;

    @Override
    public Any get(BindingContext ctx) {
        return Any.wrap(source.get(ctx).toString().trim());
    }
}

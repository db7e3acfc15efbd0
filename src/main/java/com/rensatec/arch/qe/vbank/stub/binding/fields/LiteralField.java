/*
 * Returns a fixed value wrapped as JSON, ignoring the context, so every call gives the same
 * result.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class LiteralField implements ContextField {

    @Getter
    private final Object value;

    @Override
    public Any get(BindingContext ctx) {
        return Any.wrap(value);
    }

}

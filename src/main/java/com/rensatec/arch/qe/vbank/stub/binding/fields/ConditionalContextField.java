/*
 * Chooses between two context fields by evaluating a third as a condition, and evaluates only the
 * chosen branch.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class ConditionalContextField implements ContextField {

    @Getter
    private final ContextField booleanField;
    @Getter
    private final ContextField whenTrue;
    @Getter
    private final ContextField whenFalse;

    @Override
    public Any get(BindingContext ctx) {
        Any condition = booleanField.get(ctx);
        // Uses Any.toBoolean, so the condition may be any JSON value converted by jsoniter's rules
        // rather than strictly a boolean.
        if (condition.toBoolean()) {
            return whenTrue.get(ctx);
        } else {
            return whenFalse.get(ctx);
        }
    }
}

/*
 * Evaluates two fields and yields a JSON boolean telling whether their unwrapped Java objects are
 * equal by Objects.equals, so two nulls compare equal while a number and its string form do not.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class EqualityContextField implements ContextField {

    @Getter
    private final ContextField field;

    @Getter
    private final ContextField expected;

    @Override
    public Any get(BindingContext ctx) {
        return Any.wrap(Objects.equals(field.get(ctx).object(), expected.get(ctx).object()));
    }
}

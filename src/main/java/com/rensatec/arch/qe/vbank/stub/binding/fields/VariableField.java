/*
 * Looks the name up in the binding context's variables and returns that lookup's result as is.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class VariableField implements ContextField {

    @Getter
    private final String name;

    @Override
    public Any get(BindingContext ctx) {
        return ctx.variables().get(name);
    }
}

/*
 * Reads a nested value from the context's current element by applying Any.get once per path entry;
 * with path [name] and current {name:"x"} the result is "x".
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class CurrentField implements ContextField {

    @Getter
    private final String[] path;

    @Override
    public Any get(BindingContext ctx) {
        Any result = ctx.current();
        for (String field : path) {
            result = result.get(field);
        }
        return result;
    }
}

/*
 * Reads from the context's model result. A null path returns the whole JSON model, and otherwise
 * the walk applies one Any.get per path entry, so an empty path also returns the whole model.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class ModelField implements ContextField {

    @Getter
    private final String[] path;

    @Override
    public Any get(BindingContext ctx) {
        if (path == null) {
            return ctx.model().model();
        } else {
            Any result = ctx.model().model();
            for (String field : path) {
                result = result.get(field);
            }
            return result;
        }
    }
}

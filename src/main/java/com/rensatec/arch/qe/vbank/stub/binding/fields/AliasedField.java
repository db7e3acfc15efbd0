/*
 * Reads a value from the model registered under an alias by following a path of property names,
 * and falls back to the literal source string when the alias is not registered.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.rensatec.arch.qe.vbank.stub.data.ModelResult;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class AliasedField implements ContextField {

    @Getter
    private final String alias;
    @Getter
    private final String[] path;
    @Getter
    private final String source;

    @Override
    public Any get(BindingContext ctx) {
        ModelResult model = ctx.aliasedModel().get(alias);
        // A null path returns the whole aliased model; with path [a, b] and model {a:{b:1}}, each
        // Any.get step applies to the previous result and gives 1.
        if (path == null) {
            return model != null ? model.model() : Any.wrap(source);
        } else if (model != null) {
            Any result = model.model();
            for (String field : path) {
                result = result.get(field);
            }
            return result;
        }
        return Any.wrap(source);
    }

}

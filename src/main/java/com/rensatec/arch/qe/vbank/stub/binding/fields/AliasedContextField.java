/*
 * Evaluates a nested context field against the model registered under an alias. It builds a new
 * binding context that carries over the input, channel data, aliases, variables and channel
 * context, but takes the aliased result and its JSON model as model values.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.rensatec.arch.qe.vbank.stub.binding.DefaultBindingContext;
import com.rensatec.arch.qe.vbank.stub.data.ModelResult;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class AliasedContextField implements ContextField {

    @Getter
    private final String alias;
    @Getter
    private final ContextField field;

    @Override
    public Any get(BindingContext ctx) {
        ModelResult model = ctx.aliasedModel().get(alias);
        // An unknown alias falls back to evaluating the nested field on the unchanged context.
        if (model == null) {
            return field.get(ctx);
        }
        return field.get(new DefaultBindingContext(ctx.input(), ctx.channelData(), model, ctx.aliasedModel(), ctx.variables(), model.model(), ctx.ctx()));
    }
}

/*
 * Builds "$join(...)" by parsing all arguments and wrapping the whole ordered set in a
 * JoiningContextField.
 */
package com.rensatec.arch.qe.vbank.stub.binding.functions;

import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.JoiningContextField;

import java.util.Set;

public class JoinFieldFunction extends ArgumentedFieldFunction {

    public JoinFieldFunction(final BindingDecoder bindingDecoder) {
        super("^\\$join\\((.*)\\)$", bindingDecoder);
    }

    @Override
    protected ContextField build(Set<ContextField> args) {
        // Each parsed argument is kept, in parse order, and none are dropped or checked by count.
        return new JoiningContextField(args);
    }

}

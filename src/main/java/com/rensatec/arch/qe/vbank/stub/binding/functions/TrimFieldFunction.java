/*
 * Builds "$trim(...)" by parsing its arguments and wrapping the first one in a TrimedContextField.
 */
package com.rensatec.arch.qe.vbank.stub.binding.functions;

import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.TrimedContextField;
import com.google.common.collect.Iterables;

import java.util.Set;

public class TrimFieldFunction extends ArgumentedFieldFunction {

    public TrimFieldFunction(BindingDecoder bindingDecoder) {
        super("^\\$trim\\((.*)\\)$", bindingDecoder);
    }

    @Override
    protected ContextField build(Set<ContextField> args) {
        // Any arguments after the first are ignored. An empty argument list makes Iterables.get
        // throw IndexOutOfBoundsException.
        return new TrimedContextField(Iterables.get(args, 0));
    }

}

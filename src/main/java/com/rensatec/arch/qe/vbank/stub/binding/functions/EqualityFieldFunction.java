/*
 * Builds an equality field from "$eq(...)" by parsing its arguments and passing the first two, in
 * order, to EqualityContextField.
 */
package com.rensatec.arch.qe.vbank.stub.binding.functions;

import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.EqualityContextField;
import com.google.common.collect.Iterables;

import java.util.Set;

public class EqualityFieldFunction extends ArgumentedFieldFunction {

    public EqualityFieldFunction(BindingDecoder bindingDecoder) {
        super("^\\$eq\\((.*)\\)$", bindingDecoder);
    }

    @Override
    protected ContextField build(Set<ContextField> args) {
        // Fewer than two parsed arguments makes Iterables.get throw IndexOutOfBoundsException.
        return new EqualityContextField(Iterables.get(args, 0), Iterables.get(args, 1));
    }

}

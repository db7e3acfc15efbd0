/*
 * Builds a conditional field from "$if(...)" by parsing the parentheses' content as arguments and
 * passing the first three, in order, to ConditionalContextField.
 */
package com.rensatec.arch.qe.vbank.stub.binding.functions;

import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ConditionalContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.google.common.collect.Iterables;

import java.util.Set;

public class ConditionalFieldFunction extends ArgumentedFieldFunction {

    public ConditionalFieldFunction(final BindingDecoder bindingDecoder) {
        super("^\\$if\\((.*)\\)$", bindingDecoder);
    }

    @Override
    protected ContextField build(Set<ContextField> args) {
        // Iterables.get throws IndexOutOfBoundsException when fewer than three arguments were
        // parsed, and any extra arguments are ignored.
        return new ConditionalContextField(Iterables.get(args, 0), Iterables.get(args, 1),
                Iterables.get(args, 2));
    }

}

/*
 * Parses a function call's comma-separated argument text into an ordered set of fields and passes
 * that set to the subclass's build. parseArguments walks the text one character at a time and cuts
 * pieces at top-level commas and closing quotes. createContextField turns each finished piece into
 * a field.
 */
package com.rensatec.arch.qe.vbank.stub.binding.functions;

import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.LiteralField;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ArgumentedFieldFunction extends FieldFunction {

    protected final BindingDecoder bindingDecoder;

    public ArgumentedFieldFunction(String pattern, BindingDecoder bindingDecoder) {
        super(pattern);
        this.bindingDecoder = bindingDecoder;
    }

    @Override
    protected ContextField build(String value) {
        return build(parseArguments(value));
    }

    protected abstract ContextField build(Set<ContextField> args);

    private Set<ContextField> parseArguments(final String value) {
        // The lambda can capture only effectively final locals, so the parser state lives in
        // mutable holders.
        final AtomicReference<Boolean> inString = new AtomicReference<Boolean>(false);
        final AtomicReference<Boolean> inContext = new AtomicReference<Boolean>(false);
        final AtomicInteger functionDeep = new AtomicInteger();
        // ImmutableSet keeps insertion order, so subclasses can read arguments by position:
        // "$a,'x',3" gives contextField("$a"), contextField("x"), LiteralField(3).
        final ImmutableSet.Builder<ContextField> builder = ImmutableSet.builder();
        final StringBuilder stringb = new StringBuilder();
        value.chars().forEachOrdered(ch -> {
            // The depth counter is lowered only on ')'. When it returns to zero, a nested call
            // such as "$f(a,b)" is complete and is emitted whole, closing paren included.
            if (ch == ')' && functionDeep.decrementAndGet() == 0) {
                stringb.append((char) ch);
                createContextField(builder, stringb, inContext.get(), inString.get());
            } else if (ch == '(' && inContext.get()) {
                stringb.append((char) ch);
                functionDeep.incrementAndGet();
            } else if (functionDeep.get() > 0) {
                stringb.append((char) ch);
            } else if (ch == '$') {
                stringb.append((char) ch);
                inContext.set(true);
            } else if (ch == '\'') {
                if (inString.get()) {
                    createContextField(builder, stringb, inContext.get(), inString.get());
                    inString.set(false);
                } else {
                    inString.set(true);
                }
            } else if (ch == ',' && !inString.get()) {
                    createContextField(builder, stringb, inContext.get(), inString.get());
                    // Leaving context mode at each top-level comma lets the next bare piece be
                    // read as a number.
                    inContext.set(false);
            } else {
                stringb.append((char) ch);
            }
        });
        createContextField(builder, stringb, inContext.get(), inString.get());
        return builder.build();
    }

    private void createContextField(final ImmutableSet.Builder<ContextField> builder, final StringBuilder stringb, final boolean inContext, final boolean isString) {
        // Empty buffers add nothing, so an empty argument list yields an empty set.
        if (stringb.length() > 0) {
            if (inContext) {
                builder.add(bindingDecoder.contextField(stringb.toString()));
            } else if (!isString) {
                // Bare text must be a plain integer with no spaces, or Integer.parseInt throws
                // NumberFormatException. For example, " 3" from "$a, 3" throws.
                builder.add(new LiteralField(Integer.parseInt(stringb.toString())));
            } else {
                builder.add(bindingDecoder.contextField(stringb.toString()));
            }
            stringb.delete(0, stringb.length());
        }
    }

}

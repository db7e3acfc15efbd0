/*
 * Builds a joined field from a "$(...)" template. It splits the inner text into literal runs and
 * '$' references, resolves each run through bindingDecoder, and wraps them in order in a
 * JoiningContextField. build runs a character loop driven by three flags. createContextField emits
 * the buffered run and clears the reference flag, and intoEscape handles the character after a
 * backslash.
 */
package com.rensatec.arch.qe.vbank.stub.binding.functions;

import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.JoiningContextField;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.atomic.AtomicReference;

public class TemplateFunction extends FieldFunction {

    private final BindingDecoder bindingDecoder;

    public TemplateFunction(final BindingDecoder bindingDecoder) {
        super("^\\$\\((.*)\\)$");
        this.bindingDecoder = bindingDecoder;
    }

    @Override
    protected ContextField build(final String value) {
        final ImmutableSet.Builder<ContextField> builder = ImmutableSet.builder();
        final StringBuilder stringb = new StringBuilder();
        // The holders give the lambda mutable state, since it can capture only effectively final
        // locals.
        final AtomicReference<Boolean> inContextField = new AtomicReference<Boolean>(false);
        final AtomicReference<Boolean> inFieldReference = new AtomicReference<Boolean>(false);
        final AtomicReference<Boolean> inEscapeReference = new AtomicReference<Boolean>(false);
        value.chars().forEachOrdered(ch -> {
            // This runs first for every character, so a pending backslash is written before the
            // character is handled.
            if (intoEscape(inEscapeReference, ch, stringb)) {
                return;
            } else if (ch == '$') {
                createContextField(builder, stringb, inContextField);
                stringb.append((char) ch);
                inContextField.set(true);
            } else if (ch == '{' && inContextField.get()) {
                stringb.append((char) ch);
                inFieldReference.set(true);
            } else if (ch == '}' && inFieldReference.get()) {
                stringb.append((char) ch);
                createContextField(builder, stringb, inContextField);
                inFieldReference.set(false);
            } else if (ch==' ' && inContextField.get()) {
                createContextField(builder, stringb, inContextField);
                stringb.append((char) ch);
            } else if (ch == '\n') {
                createContextField(builder, stringb, inContextField);
                stringb.append((char) ch);
            } else if (ch == '\\') {
                // The backslash is not buffered here. intoEscape writes it together with the next
                // character.
                createContextField(builder, stringb, inContextField);
                inEscapeReference.set(true);
            } else {
                stringb.append((char) ch);
            }
        });
        createContextField(builder, stringb, inContextField);
        return new JoiningContextField(builder.build());
    }

    private boolean intoEscape(final AtomicReference<Boolean> inEscapeReference, final int ch, final StringBuilder stringb) {
        boolean isEscape = false;
        if (inEscapeReference.get()) {
            stringb.append('\\');
            // An escaped '$' keeps its backslash and is consumed here, so it never starts a
            // reference. Any other character is still processed normally.
            if (ch == '$') {
                stringb.append('$');
                isEscape = true;
            }
        }
        // Resetting on every character limits an escape to the single character that follows.
        inEscapeReference.set(false);
        return isEscape;
    }

    private void createContextField(final ImmutableSet.Builder<ContextField> builder, final StringBuilder stringb,
            final AtomicReference<Boolean> inContextField) {
        if (stringb.length() > 0) {
            if (inContextField.get()) {
                builder.add(bindingDecoder.contextField(stringb.toString()));
                inContextField.set(false);
            } else {
                builder.add(bindingDecoder.contextField(stringb.toString()));
            }
            stringb.delete(0, stringb.length());
        }
    }

}

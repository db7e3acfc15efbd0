/*
 * Turns "$extract(field, regex)" into an ExtractRegexField. The part before the first comma is
 * resolved through bindingDecoder, and the rest becomes the pattern.
 */
package com.rensatec.arch.qe.vbank.stub.binding.functions;

import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ExtractRegexField;

import java.util.regex.Pattern;

public class ExtractFunction extends FieldFunction {

    private final BindingDecoder bindingDecoder;

    public ExtractFunction(final BindingDecoder bindingDecoder) {
        super("^\\$extract\\((.*)\\)$");
        this.bindingDecoder = bindingDecoder;
    }

    @Override
    protected ContextField build(final String value) {
        // Only the first comma splits, so the regex may contain commas. With no comma, indexOf
        // returns -1 and substring throws StringIndexOutOfBoundsException.
        final int delimiter = value.indexOf(',');
        final String field = value.substring(0, delimiter).trim();
        // The wrapping lets the pattern match anywhere in the text. For example, "id=(\d+)"
        // becomes "^.*?id=(\d+).*$".
        final String regex = "^.*?" + value.substring(delimiter + 1).trim() + ".*$";
        return new ExtractRegexField(bindingDecoder.contextField(field), Pattern.compile(regex));
    }

}

/*
 * Decodes a JSON string that names a collection source, optionally written as "expression as
 * alias", into a CollectionSource. If the part before the first dot is exactly $storage, the
 * result is a DataCollectionSource over the rest of the path. Any other dotted expression is
 * passed whole to the BindingDecoder as a context field. A string with no dot is rejected.
 */
package com.rensatec.arch.qe.vbank.stub.criteria;

import com.rensatec.arch.qe.vbank.stub.actions.find.CollectionSource;
import com.rensatec.arch.qe.vbank.stub.actions.find.ContextCollectionSource;
import com.rensatec.arch.qe.vbank.stub.actions.find.DataCollectionSource;
import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.jsoniter.JsonIterator;
import com.jsoniter.spi.Decoder;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CollectionSourceDecoder implements Decoder {

    /**
     * Group 1 is a run of non-whitespace and group 2 is everything after " as ", so
     * "$storage.accounts as acc" gives expression "$storage.accounts" and alias "acc".
     */
    private final static Pattern ALIASED_PATTERN = Pattern.compile("^([^\\s]+) as (.*)$");

    private final BindingDecoder bindingDecoder;

    public CollectionSourceDecoder(BindingDecoder bindingDecoder) {
        this.bindingDecoder = bindingDecoder;
    }

    @Override
    public Object decode(JsonIterator iter) throws IOException {
        String value = iter.readString();

        Matcher matcher = ALIASED_PATTERN.matcher(value);
        if (matcher.matches()) {
            String expression = matcher.group(1);
            String alias      = matcher.group(2);

            return parse(expression, alias);
        } else {
            // Without the alias form the whole string is the expression and the alias is null.
            return parse(value, null);
        }
    }

    private CollectionSource parse(String expression, String alias) {
        int dotIndex = expression.indexOf('.');
        if (dotIndex > -1) {
            String source = expression.substring(0, dotIndex);

            if (source.equals("$storage")) {
                return new DataCollectionSource(expression.substring(dotIndex + 1), alias);
            } else {
                // The full expression, including its first segment, goes to the binding decoder.
                return new ContextCollectionSource(bindingDecoder.contextField(expression), alias);
            }
        } else {
            // Reached for a dotless expression such as "accounts", and the exception carries no
            // message.
            throw new IllegalArgumentException();
        }
    }
}

/*
 * Reads a JSON object into an UpdateAction. Keys are kept as they are, and each value's text is
 * turned into a context field through the shared binding decoder.
 */
package com.rensatec.arch.qe.vbank.stub.actions.update;

import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.any.Any.EntryIterator;
import com.jsoniter.spi.Decoder;

import java.io.IOException;

public class UpdateActionDecoder implements Decoder {

    private final BindingDecoder bindingDecoder;

    public UpdateActionDecoder(final BindingDecoder bindingDecoder) {
        this.bindingDecoder = bindingDecoder;
    }

    @Override
    public Object decode(JsonIterator json) throws IOException {
        ImmutableMap.Builder<String, ContextField> builder = ImmutableMap.builder();
        Any any = json.readAny();
        EntryIterator entries = any.entries();
        while (entries.next()) {
            String key = entries.key();
            Any value = entries.value();
            // The value is passed through toString, so values that are not strings are handed to
            // contextField in their text form.
            builder.put(key, bindingDecoder.contextField(value.toString()));
        }
        // The immutable map's build() throws IllegalArgumentException if a key repeats.
        return new UpdateAction(builder.build());
    }

}

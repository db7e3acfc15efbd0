/*
 * Turns a JSON object of name-to-expression pairs into StubVariables by passing every value's text
 * to BindingDecoder.contextField, so each variable holds a parsed field rather than a resolved
 * value.
 */
package com.rensatec.arch.qe.vbank.stub.actions.variable;

import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.spi.Decoder;

import java.io.IOException;

public class StubVariablesDecoder implements Decoder {
	
	private final BindingDecoder bindingDecoder;
	
	public StubVariablesDecoder(BindingDecoder bindingDecoder) {
		this.bindingDecoder=bindingDecoder;
	}

	@Override
	public Object decode(JsonIterator iter) throws IOException {
		Any any=iter.readAny();
		Any.EntryIterator entries=any.entries();
		ImmutableMap.Builder<String,ContextField> builder=ImmutableMap.builder();
		while(entries.next()) {
			String key=entries.key();
			// Non-string values are parsed from their JSON text, so a number such as 5 becomes the
			// literal string "5"; duplicate names make build() throw.
			String value=entries.value().toString();
			ContextField contextField=bindingDecoder.contextField(value);
			builder.put(key, contextField);
		}
		
		return new StubVariables(builder.build());
	}

}

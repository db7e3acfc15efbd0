/*
 * Jsoniter decoder that turns a stub definition JSON object into a RequestMatch. The whole object
 * is read once as Any and bound as an Operation. Its "match" object is then walked entry by entry
 * into InputMatch pairs of an $input context field and an expected value. String values are parsed
 * by the BindingDecoder's matchingField, after their key is rewritten by the adapter registered
 * for the operation's request type. Other values are kept as raw Any, and their key is not
 * rewritten.
 */
package com.rensatec.arch.qe.vbank.stub.match;

import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.stub.InputMatch;
import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.google.common.collect.ImmutableSet;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.jsoniter.spi.Decoder;
import com.jsoniter.spi.TypeLiteral;

import java.io.IOException;
import java.util.Map;

public class RequestMatchDecoder implements Decoder {
	
	/**
	 * Identity adapter used when no adapter is registered for the operation's request type.
	 */
	private static final ProtocolMatchKeyAdapter DEFAULT_FIELD_ADAPTER = key -> key;
	
	private final Map<Class<? extends OperationRequest>,ProtocolMatchKeyAdapter> protocolMatchKeyAdapters;
	
	private final BindingDecoder bindingDecoder;
	
	public RequestMatchDecoder(Map<Class<? extends OperationRequest>, ProtocolMatchKeyAdapter> protocolMatchKeyAdapters,
			BindingDecoder bindingDecoder) {
		this.protocolMatchKeyAdapters =  protocolMatchKeyAdapters;
		this.bindingDecoder = bindingDecoder;
	}

	@Override
	public Object decode(JsonIterator iter) throws IOException {
		Any any = iter.readAny();
		// The same Any is bound both as the Operation and as the source of "match" and "sequence",
		// so these keys are read from the operation's own JSON object.
		Operation<?> operation = any.as(new TypeLiteral<Operation<?>>() {
		});
		ImmutableSet.Builder<InputMatch>builder = ImmutableSet.builder();
		Any.EntryIterator entries = any.get("match").entries();
		while(entries.next()) {
			Any entryValue = entries.value();			
			if(entryValue.valueType()==ValueType.STRING) {
				// With no registered adapter the key passes unchanged: {"match":{"id":"x"}} gives
				// the context field "$input.id" and the matcher parsed from "x".
				String key = protocolMatchKeyAdapters.getOrDefault(operation.requestType(), DEFAULT_FIELD_ADAPTER).adapt(entries.key());
				builder.add(new InputMatch(bindingDecoder.contextField("$input."+key),bindingDecoder.matchingField(entryValue.toString())));
			}else {
				builder.add(new InputMatch(bindingDecoder.contextField("$input."+entries.key()),entryValue));
			}
		}
		return new RequestMatch<>(operation,builder.build(),sequence(any.get("sequence")));
	}
	
	/**
	 * A missing or non-numeric "sequence" falls through to -1.
	 */
	private long sequence(Any any) {
		if(any.valueType() == ValueType.NUMBER) {
			return any.toLong();
		}
		return -1;
	}

}

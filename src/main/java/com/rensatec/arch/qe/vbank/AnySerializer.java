/*
 * Lets Jackson write a jsoniter Any by serializing it with jsoniter and inserting the text as a
 * raw JSON value, which Jackson neither escapes nor validates.
 */
package com.rensatec.arch.qe.vbank;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;

import java.io.IOException;

public class AnySerializer extends StdSerializer<Any> {

	/**
	 * The no-argument form passes a null handled type to StdSerializer.
	 */
	public AnySerializer() {
		this(null);
	}

	public AnySerializer(Class<Any> t) {
		super(t);
	}

	@Override
	public void serialize(Any any, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeRawValue(JsonStream.serialize(any));
	}

}

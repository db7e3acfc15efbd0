// Stand-in for the simplyti Jackson serializer module (not served by any registry), written from this project's callers.
package com.simplyti.service.serializer.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.simplyti.service.api.serializer.json.Json;
import com.simplyti.service.api.serializer.json.TypeLiteral;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.ByteBufUtil;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.SneakyThrows;

/**
 * Binds the API's {@link Json} to Jackson. Every bound Jackson {@link Module} is registered;
 * String bodies pass as raw text.
 */
public class JacksonModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), Module.class);
		bind(Json.class).to(JacksonJson.class).in(Singleton.class);
	}

	public static class JacksonJson implements Json {

		private final ObjectMapper mapper;

		@Inject
		public JacksonJson(Set<Module> modules) {
			this.mapper = new ObjectMapper()
					.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
					.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
					.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
					.registerModule(new Jdk8Module())
					.registerModules(modules);
		}

		@SneakyThrows
		@SuppressWarnings("unchecked")
		private <T> T read(byte[] data, Type type) {
			if (type == String.class) {
				return (T) new String(data, StandardCharsets.UTF_8);
			}
			JavaType javaType = mapper.getTypeFactory().constructType(type);
			return mapper.readValue(data, javaType);
		}

		@Override
		public <T> T deserialize(ByteBuf buffer, TypeLiteral<T> type) {
			return read(ByteBufUtil.getBytes(buffer), type.getType());
		}

		@Override
		public <T> T deserialize(byte[] data, TypeLiteral<T> type) {
			return read(data, type.getType());
		}

		@Override
		public <T> T deserialize(byte[] data, Class<T> type) {
			return read(data, type);
		}

		@Override
		public <T> T deserialize(ByteBuf buffer, Class<T> type) {
			return read(ByteBufUtil.getBytes(buffer), type);
		}

		@Override
		public <T> T deserialize(String data, Class<T> type) {
			return read(data.getBytes(StandardCharsets.UTF_8), type);
		}

		@Override
		public <T> T deserialize(String data, TypeLiteral<T> type) {
			return read(data.getBytes(StandardCharsets.UTF_8), type.getType());
		}

		@Override
		@SneakyThrows
		public void serialize(Object value, ByteBuf buffer) {
			if (value instanceof String) {
				buffer.writeCharSequence((String) value, StandardCharsets.UTF_8);
			} else {
				mapper.writeValue((OutputStream) new ByteBufOutputStream(buffer), value);
			}
		}

		@Override
		@SneakyThrows
		public byte[] serialize(Object value) {
			return value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : mapper.writeValueAsBytes(value);
		}

		@Override
		@SneakyThrows
		public String serializeAsString(Object value, Charset charset) {
			return value instanceof String ? (String) value : new String(mapper.writeValueAsBytes(value), charset);
		}

	}

}

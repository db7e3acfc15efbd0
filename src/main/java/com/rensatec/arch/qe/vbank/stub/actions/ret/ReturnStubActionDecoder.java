/*
 * Turns a JSON return specification into a reply action, choosing the action by the JSON type. A
 * string becomes a literal reply, and an array becomes a list of bindings. In an object, keys with
 * a colon prefix are sorted into protocol and payload maps. A protocol "body" entry hands the body
 * value to a second, type-driven decode. Maps are turned into Binding objects by round-tripping
 * them through JSON text.
 */
package com.rensatec.arch.qe.vbank.stub.actions.ret;

import com.rensatec.arch.qe.vbank.stub.binding.Binding;
import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.rensatec.arch.qe.vbank.stub.binding.LiteralBinding;
import com.rensatec.arch.qe.vbank.stub.binding.LiteralListBinding;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.any.Any.EntryIterator;
import com.jsoniter.spi.Decoder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.jsoniter.JsonIterator.deserialize;
import static com.jsoniter.ValueType.ARRAY;
import static com.jsoniter.ValueType.BOOLEAN;
import static com.jsoniter.ValueType.NULL;
import static com.jsoniter.ValueType.STRING;
import static com.jsoniter.any.Any.wrap;
import static com.jsoniter.output.JsonStream.serialize;
import static java.util.Arrays.stream;
import static java.util.Collections.emptyMap;
import static java.util.regex.Pattern.quote;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toMap;

public class ReturnStubActionDecoder implements Decoder {

    private static final String BODY = "body";

    /**
     * The whole string must match. Group 1 is greedy up to the final parenthesis, so
     * "$base64(a(b))" gives "a(b)".
     */
    private static final Pattern B64 = Pattern.compile("^\\$base64\\((.*)\\)$");

    private final BindingDecoder bindingDecoder;

    public ReturnStubActionDecoder(final BindingDecoder bindingDecoder) {
        this.bindingDecoder = bindingDecoder;
    }

    /**
     * Splits on the literal delimiter, transforms each piece, and rejoins the pieces with the same
     * delimiter.
     */
    private String replace(final String body, final String delimiter, UnaryOperator<String> transformer) {
        return stream(body.split(quote(delimiter)))
                .map(transformer)
                .collect(joining(delimiter));
    }

    /**
     * Works on serialized JSON text: any piece following a comma or opening brace that starts with
     * quote-colon-colon loses one colon. Example: {"::a":1} split on "{" gives the piece "::a":1},
     * which becomes ":a":1}, so the result is {":a":1}.
     */
    private Any unescape(final Any value) throws IOException {
        String json = serialize(value);
        json = replace(json, ",", v -> v.matches("^\"::.*$") ?  v.replaceFirst("\"::", "\":") : v);
        json = replace(json, "{", v -> v.matches("^\"::.*$") ? v.replaceFirst("\"::", "\":") : v);
        return JsonIterator.parse(json).readAny();
    }

    @Override
    public Object decode(JsonIterator iter) throws IOException {
        final Any any = iter.readAny();
        if (any.valueType() == STRING) {
            // A top-level string has no protocol settings, so it gets a binding built from an
            // empty map.
            return literalReturn(binding(emptyMap()), any);
        } else if (any.valueType() == ARRAY) {
            final ImmutableList.Builder<Binding> builder = ImmutableList.builder();
            any.asList().stream()
                    .forEach(it -> builder.add(it.as(Binding.class)));
            // Each element is decoded as a Binding of its own, and the list is wrapped with a null
            // second argument.
            final LiteralListBinding binding = new LiteralListBinding(builder.build(), null);
            return new DataReturnStubAction(binding(emptyMap()), binding);
        } else {
            final ImmutableMap.Builder<String, Any> protocolBindingBuilder = ImmutableMap.builder();
            final ImmutableMap.Builder<String, Any> payloadBindingBuilder = ImmutableMap.builder();
            final EntryIterator entries = any.entries();
            while (entries.next()) {
                // The double-colon test must come first, because every such key also matches the
                // single-colon pattern. "::x" is stored as the payload key ":x", and its nested
                // "::" keys are reduced the same way.
                if (entries.key().matches("^::.+")) {
                    payloadBindingBuilder.put(entries.key().replaceFirst(":", ""), unescape(entries.value()));
                } else if (entries.key().matches("^:.+")) {
                    // Single-colon keys drop the colon, so ":status" becomes the protocol key
                    // "status".
                    protocolBindingBuilder.put(entries.key().substring(1), entries.value());
                } else {
                    payloadBindingBuilder.put(entries.key(), entries.value());
                }
            }
            // build() throws IllegalArgumentException when the JSON repeats a key that lands in
            // the same map.
            final Map<String, Any> protocolBindingMap = protocolBindingBuilder.build();
            // With ":body" present, the other protocol entries form the protocol binding and the
            // body value alone decides the action. Payload entries collected above are then not
            // used.
            if (protocolBindingMap.containsKey(BODY)) {
                return decode(binding(protocolBindingMap.entrySet().stream()
                                .filter(entry -> !entry.getKey().equals(BODY))
                                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue))),
                        protocolBindingMap.get(BODY));
            }
            return new DataReturnStubAction(binding(protocolBindingMap), binding(payloadBindingBuilder.build()));
        }
    }

    /**
     * "$base64(expr)" yields a raw action reading the field named by expr; any other string is
     * itself the field expression for a UTF-8 reply.
     */
    private ReturnStubAction literalReturn(final Binding protocolBinding, final Any any) {
        final String value = any.toString();
        final Matcher matcher = B64.matcher(value);
        if (matcher.matches()) {
            return new RawReturnStubAction(protocolBinding, bindingDecoder.contextField(matcher.group(1)));
        } else {
            return new LiteralUtf8ReturnStubAction(protocolBinding,
                    bindingDecoder.contextField(value));
        }
    }

    /**
     * A null body gives a reply without data, and a boolean is wrapped as a literal. Types not
     * matched earlier, such as an object, are read as a map of bindings.
     */
    private ReturnStubAction decode(final Binding binding, final Any any) {
        if (any.valueType() == STRING) {
            return literalReturn(binding, any);
        } else if (any.valueType() == NULL) {
            return new NoneReturnStubAction(binding);
        } else if (any.valueType() == ARRAY) {
            return new DataReturnStubAction(binding, bindingList(any.asList()));
        } else if (any.valueType() == BOOLEAN) {
            return new DataReturnStubAction(binding, new LiteralBinding(wrap(any.toBoolean())));
        } else {
            return new DataReturnStubAction(binding, binding(any.asMap()));
        }
    }

    /**
     * Serializes to JSON and parses it back, so that as(Binding.class) builds the binding from
     * plain JSON.
     */
    public static Binding binding(final Map<String, Any> map) {
        return deserialize(serialize(map)).as(Binding.class);
    }

    public static Binding bindingList(final List<Any> list) {
        return deserialize(serialize(list)).as(Binding.class);
    }
}

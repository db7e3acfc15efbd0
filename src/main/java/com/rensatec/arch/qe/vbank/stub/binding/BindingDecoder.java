/*
 * Jsoniter decoder that compiles a stub's JSON template into a tree of Binding objects and parses
 * expression strings into ContextField instances. Objects become object, property or list
 * bindings, strings become property bindings over a parsed field, and numbers, booleans and nulls
 * become literals. Nested values are decoded through as(Binding.class), so the key and $each
 * arguments of the entry being decoded travel in two thread-locals. processEntry sets them before
 * the nested decode and restores them afterwards. contextField and matchingField also parse single
 * expressions for other callers.
 */
package com.rensatec.arch.qe.vbank.stub.binding;

import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.stub.binding.fields.AliasedContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.AliasedField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.BackendField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ChannelContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.CurrentField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.InputContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.LiteralField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.MatchingField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ModelField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.PagingField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.VariableField;
import com.rensatec.arch.qe.vbank.stub.binding.functions.ConditionalFieldFunction;
import com.rensatec.arch.qe.vbank.stub.binding.functions.EqualityFieldFunction;
import com.rensatec.arch.qe.vbank.stub.binding.functions.ExtractFunction;
import com.rensatec.arch.qe.vbank.stub.binding.functions.FieldFunction;
import com.rensatec.arch.qe.vbank.stub.binding.functions.FutureTimeFunction;
import com.rensatec.arch.qe.vbank.stub.binding.functions.IsNullFunction;
import com.rensatec.arch.qe.vbank.stub.binding.functions.JoinFieldFunction;
import com.rensatec.arch.qe.vbank.stub.binding.functions.MatchesFunction;
import com.rensatec.arch.qe.vbank.stub.binding.functions.NotNullFunction;
import com.rensatec.arch.qe.vbank.stub.binding.functions.TemplateFunction;
import com.rensatec.arch.qe.vbank.stub.binding.functions.TrimFieldFunction;
import com.rensatec.arch.qe.vbank.stub.binding.numbers.BigDecimalEncoder;
import com.rensatec.arch.qe.vbank.stub.binding.numbers.NumberAnyTransformer;
import com.google.common.collect.ImmutableSet;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.jsoniter.spi.Decoder;

import io.netty.util.concurrent.FastThreadLocal;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class BindingDecoder implements Decoder {

	/**
	 * Matches a whole $name or ${name} expression and captures name, e.g. "${input.body.id}"
	 * captures "input.body.id"; the captured part cannot contain a closing brace.
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{?([^\\}]*)\\}?");
	/**
	 * Matches a $each(...) key whose arguments are either a single source or a target name, a
	 * comma and a source.
	 */
	private static final Pattern EACH_PATTERN = Pattern.compile("^\\$each\\(([^\\)]+)\\)$");
	/**
	 * Any value starting with $ and ending with ) counts as a function call; DOTALL lets the call
	 * span several lines.
	 */
	private static final Pattern FUNCTION_PATTERN = Pattern.compile("^\\$.*\\(.*\\)$", Pattern.DOTALL | Pattern.MULTILINE);

	private final Set<FieldFunction> functions;
	
	/**
	 * Tried only by matchingField; functionMatching casts each result, so these must return
	 * MatchingField or null.
	 */
	private static final Set<FieldFunction> MATCHING_FUNCTIONS=ImmutableSet.<FieldFunction>builder()
			.add(new MatchesFunction())
			.add(new NotNullFunction())
			.add(new IsNullFunction())
			.build();

	/**
	 * Key of the entry whose value is being decoded, used to name the binding built for it; null
	 * at the top level.
	 */
	private final FastThreadLocal<String> currentKey = new FastThreadLocal<>();
	/**
	 * Arguments of a two-part $each key, consumed by the next objectBinding to build a
	 * ListBinding.
	 */
	private final FastThreadLocal<String[]> listArgs = new FastThreadLocal<>();
	private Backends backends;

	@Inject
	public BindingDecoder(Backends backends) {
		this.backends=backends;
		this.functions=ImmutableSet.<FieldFunction>builder()
				.add(new JoinFieldFunction(this))
				.add(new TrimFieldFunction(this))
				.add(new ConditionalFieldFunction(this))
				.add(new EqualityFieldFunction(this))
				.add(new TemplateFunction(this))
				.add(new ExtractFunction(this))
				.add(new FutureTimeFunction())
				.build();
		BigDecimalEncoder.registerEncoders();
	}

	@Override
	public Object decode(JsonIterator iter) throws IOException {
		Any obj = iter.readAny();
		if (obj.valueType() == ValueType.OBJECT) {
			return objectBinding(obj);
		} else if (obj.valueType() == ValueType.STRING) {
			// Scalars and arrays take the pending key as their property name and clear it;
			// processEntry restores the outer key afterwards.
			String propertyName = currentKey.get();
			String propertyValue = obj.toString();
			currentKey.remove();
			return new PropertyBinding(contextField(propertyValue), propertyName);
		} else if (obj.valueType() == ValueType.NUMBER) {
			String propertyName = currentKey.get();
			Number propertyValue = NumberAnyTransformer.getNumberType(obj);
			currentKey.remove();
			return new PropertyBinding(new LiteralField(propertyValue),propertyName);
		} else if(obj.valueType() == ValueType.ARRAY) {
			String propertyName = currentKey.get();
			List<Any> propertyValue = obj.asList();
			currentKey.remove();
			ImmutableSet.Builder<Binding> items=ImmutableSet.builder();
			propertyValue.forEach(any->items.add(objectBinding(any)));
			return new LiteralListBinding(items.build(),propertyName);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * A non-object becomes a literal. In an object, a single-source $each key makes that list
	 * binding the whole result and drops the other entries. Otherwise pending $each arguments wrap
	 * the properties in a ListBinding, a pending key wraps them in a PropertyObjectBinding, and a
	 * top-level object stays a plain ObjectBinding.
	 */
	private Binding objectBinding(Any obj) {
		if (obj.valueType() != ValueType.OBJECT) {
			return new LiteralBinding(obj);
		} else {
			ImmutableSet.Builder<Binding> properties=ImmutableSet.builder();
			Any.EntryIterator iterator = obj.entries();
			while (iterator.next()) {
				Binding binding=processEntry(iterator);
				if(binding instanceof DirectListBinding) {
					return binding;
				}
				properties.add(binding);
			}
			// Checked after the loop; each processEntry restores listArgs on return, so this still
			// sees the arguments its parent entry set.
			if (listArgs.get()!=null) {
				String[] args=listArgs.get();
				listArgs.remove();
				// e.g. key "$each(items, $input.list)" gives target "items" and source
				// "$input.list"; only the source is trimmed.
				return new ListBinding(contextField(args[1].trim()), args[0],new ObjectBinding(properties.build()));
			}else {
				String key=currentKey.get();
				if (key != null) {
					return new PropertyObjectBinding(key,new ObjectBinding(properties.build()));
				} else {
					return new ObjectBinding(properties.build());
				}
			}
		}
	}

	private Binding processEntry(Any.EntryIterator iterator) {
		// A key the recorder escaped (\$.a) stands for its literal text ($.a), as values do.
		String key = iterator.key().replaceFirst("^\\\\(?=\\$\\.)", "");
		Matcher matcher = EACH_PATTERN.matcher(key);
		// The outer state is saved and listArgs cleared so a nested object does not take its
		// parent's $each arguments; both values are restored before returning.
		String restoreKey=currentKey.get();
		String[] restoreArgs=listArgs.get();
		listArgs.remove();
		Binding binding;
		if (matcher.matches()) {
			String[] args = matcher.group(1).split(",");
			// With one argument the value is the per-item template and the list itself becomes the
			// result, returned straight away.
			if(args.length==1) {
				return new DirectListBinding(contextField(args[0].trim()), iterator.value().as(Binding.class));
			}else {
				listArgs.set(args);
			}
		} else {
			currentKey.set(key);
		}

		// Booleans and nulls become literal properties here because decode rejects them.
		if (iterator.value().valueType() == ValueType.BOOLEAN) {
			binding=new PropertyBinding(new LiteralField(iterator.value().object()), key);
		} else if (iterator.value().valueType() == ValueType.NULL) {
			binding=new PropertyBinding(new LiteralField(Any.wrapNull()), key);
		} else {
			binding=iterator.value().as(Binding.class);			
		}
		listArgs.set(restoreArgs);
		currentKey.set(restoreKey);
		return binding;
	}


	/**
	 * Tried in this order: exact $model, a backslash-escaped $ text kept as a literal without its
	 * first backslash, a function call, a $path expression, and otherwise a plain literal.
	 */
	public ContextField contextField(String propertyValue) {
		Matcher matcher = VARIABLE_PATTERN.matcher(propertyValue);
		if (propertyValue.equals("$model")) {
			return new ModelField(null);
		} else if (propertyValue.matches("^\\\\\\$.*$")) {
			return new LiteralField(propertyValue.replaceFirst("\\\\", ""));
		} else if (FUNCTION_PATTERN.matcher(propertyValue).matches()) {
			return functionContext(propertyValue);
		} else if (matcher.matches()) {
			String property = matcher.group(1);
			int dotIndex = property.indexOf('.');
			if (dotIndex > -1) {
				String context = property.substring(0, dotIndex);
				String value = property.substring(dotIndex + 1);
				return contextField(context, value, propertyValue);
			} else {
				return new AliasedField(property, null, propertyValue);
			}
		} else {
			return new LiteralField(propertyValue);
		}
	}

	/**
	 * The first function, in insertion order, whose process returns non-null wins; an unrecognised
	 * call throws IllegalArgumentException.
	 */
	private ContextField functionContext(String value) {
		for(FieldFunction function:functions) {
			ContextField contextField=function.process(value);
			if(contextField!=null) {
				return contextField;
			}
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * Only function calls are parsed here, without DOTALL, so a call spanning lines or any $path
	 * text stays a literal.
	 */
	public ContextField matchingField(String propertyValue) {
		if (propertyValue.matches("^\\$.*\\(.*\\)$")) {
			return functionMatching(propertyValue);
		} else {
			return new LiteralField(propertyValue);
		}
	}

	private MatchingField functionMatching(String value) {
		for(FieldFunction function:MATCHING_FUNCTIONS) {
			MatchingField matchingField=(MatchingField)function.process(value);
			if(matchingField!=null) {
				return matchingField;
			}
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Dispatches on the segment before the first dot; the rest is split on dots, except for
	 * variables and backend, which take it whole.
	 */
	private ContextField contextField(String context, String value, String source) {
		if (context.equals("")) {
			return new CurrentField(value.split("\\."));
		} else if (context.equals("channel")) {
			return new ChannelContextField(value.split("\\."));
		} else if (context.equals("input")) {
			return inputContextField(value);
		} else if (context.equals("model")) {
			// e.g. "$model.$input.id" parses "$input.id" as a nested expression instead of a model
			// path.
			if(value.startsWith("$")) {
				return contextField(value);
			}else {
				return new ModelField(value.split("\\."));
			}
		} else if (context.equals("paging")) {
			return new PagingField(value.split("\\."));
		} else if (context.equals("variables")) {
			return new VariableField(value);
		} else if(context.equals("backend")) {
			return new BackendField(value,backends);
		}else if (value.startsWith("$")) {
			return new AliasedContextField(context, contextField(value));
		} else {
			return new AliasedField(context, value.split("\\."),source);
		}
	}

	/**
	 * Query and header names keep their dots, e.g. "headers.x.y" gives ["headers", "x.y"], while
	 * other input paths split on every dot.
	 */
	private InputContextField inputContextField(String value) {
		if (value.startsWith("query.")) {
			return new InputContextField(new String[] { "query", value.replace("query.", "") });
		} else if (value.startsWith("headers.")) {
			return new InputContextField(new String[] { "headers", value.replace("headers.", "") });
		} else {
			return new InputContextField(value.split("\\."));
		}
	}

}

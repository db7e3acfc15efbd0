/*
 * Merges the entries of every nested binding's result into one object, in binding order, so each
 * nested binding contributes keys rather than a whole value.
 */
package com.rensatec.arch.qe.vbank.stub.binding;

import com.google.common.collect.ImmutableMap;
import com.jsoniter.any.Any;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter @AllArgsConstructor @Accessors(fluent = true)
public class ObjectBinding implements Binding {
	
	private final Collection<Binding> nestedBindings;

	@Override
	public Any bind(BindingContext ctx) {
		ImmutableMap.Builder<String,Object> builder=ImmutableMap.builder();
		nestedBindings.forEach(binding->{
			Any result=binding.bind(ctx);
			Any.EntryIterator entries = result.entries();
			while(entries.next()) {
				// ImmutableMap.Builder.build throws on duplicate keys, so two nested bindings must
				// not produce the same key.
				builder.put(entries.key(), entries.value());
			}
		});
		return Any.wrap(builder.build());
	}

}

/*
 * Binds every item binding against the same context and returns the results as an array, or as a
 * one-entry object under target when a target is set.
 */
package com.rensatec.arch.qe.vbank.stub.binding;

import com.google.common.collect.ImmutableList;
import com.jsoniter.any.Any;

import java.util.Collection;
import java.util.Collections;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter @Accessors(fluent = true) @AllArgsConstructor
public class LiteralListBinding implements Binding{
	
	private final Collection<Binding> bindings;
	private final String target;
	
	@Override
	public Any bind(BindingContext ctx) {
		ImmutableList.Builder<Any> builder=ImmutableList.builder();
		bindings.forEach(binding->builder.add(binding.bind(ctx)));
		// decode builds a null target for an array that has no pending key.
		if(target==null) {
			return Any.wrap(builder.build());
		}else {
			return Any.wrap(Collections.singletonMap(target, builder.build()));
		}
	}

}

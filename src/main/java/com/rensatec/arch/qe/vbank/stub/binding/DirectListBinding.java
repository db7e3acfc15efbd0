/*
 * List binding whose result is the bare array of per-element results, as built from a $each key
 * with a single argument.
 */
package com.rensatec.arch.qe.vbank.stub.binding;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.jsoniter.any.Any;

import java.util.Collections;
import java.util.List;

public class DirectListBinding extends AbstractListBinding {

	public DirectListBinding(ContextField source, Binding binding) {
		super(source, binding);
	}

	@Override
	protected Any bind(List<Any> innerBindings) {
		return Any.wrap(Collections.unmodifiableList(innerBindings));
	}

}

/*
 * List binding whose result is a one-entry object that maps the target name to the array of
 * per-element results, as built from a two-argument $each key.
 */
package com.rensatec.arch.qe.vbank.stub.binding;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.jsoniter.any.Any;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class ListBinding extends AbstractListBinding {

	@Getter
	private final String target;

	public ListBinding(ContextField source, String target, Binding binding) {
		super(source, binding);
		this.target = target;
	}

	@Override
	protected Any bind(List<Any> innerBindings) {
		// e.g. target "items" with results r1 and r2 gives {"items": [r1, r2]}.
		return Any.wrap(Collections.singletonMap(target, Collections.unmodifiableList(innerBindings)));
	}

}

/*
 * Binding that ignores the context and returns the value it was built with.
 */
package com.rensatec.arch.qe.vbank.stub.binding;

import com.jsoniter.any.Any;

public class LiteralBinding implements Binding {
	
	private final Any value;

	public LiteralBinding(Any value) {
		this.value=value;
	}

	@Override
	public Any bind(BindingContext ctx) {
		return value;
	}

}

/*
 * Contract for turning a BindingContext into a jsoniter Any value.
 */
package com.rensatec.arch.qe.vbank.stub.binding;

import com.jsoniter.any.Any;

public interface Binding {
	
	public Any bind(BindingContext ctx);

}

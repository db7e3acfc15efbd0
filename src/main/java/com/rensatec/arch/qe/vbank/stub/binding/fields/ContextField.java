/*
 * Common contract for fields that derive a JSON value from a binding context.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

public interface ContextField {

    Any get(BindingContext ctx);

}

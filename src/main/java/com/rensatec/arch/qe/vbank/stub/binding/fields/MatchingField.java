/*
 * Context field that can also test whether a given value is the one expected.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.jsoniter.any.Any;

public interface MatchingField extends ContextField {

    boolean isExpectedValue(Any value);

}

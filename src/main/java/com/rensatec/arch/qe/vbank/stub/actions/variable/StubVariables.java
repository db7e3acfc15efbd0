/*
 * Immutable holder for a stub action's named variables, each kept as an unevaluated field that
 * StubVariablesDecoder builds and VariablesStubAction evaluates.
 */
package com.rensatec.arch.qe.vbank.stub.actions.variable;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public class StubVariables {
	
	private final Map<String,ContextField> variables;

}

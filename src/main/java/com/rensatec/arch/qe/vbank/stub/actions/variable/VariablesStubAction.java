/*
 * Stub action that resolves every declared variable against the running stub context, stores each
 * result in the context's variables map under its name, and only then signals completion with
 * done().
 */
package com.rensatec.arch.qe.vbank.stub.actions.variable;

import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.actions.StubAction;
import com.jsoniter.annotation.JsonCreator;
import com.jsoniter.annotation.JsonProperty;

public class VariablesStubAction implements StubAction {
	
	private final StubVariables variables;

	@JsonCreator
	public VariablesStubAction(@JsonProperty("variables") StubVariables variables) {
		this.variables = variables;
	}

	@Override
	public void apply(StubContext stubContext) {
		variables.variables().forEach((key,value)->{
			stubContext.variables().put(key, value.get(stubContext));
		});
		stubContext.done();		
	}

}

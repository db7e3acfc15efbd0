/*
 * Builds an AgentOperation from the "class" and "method" fields of a JSON stub definition, using
 * each value's string form.
 */
package com.rensatec.arch.qe.vbank.agent.stub;

import com.rensatec.arch.qe.vbank.agent.request.AgentOperation;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.jsoniter.any.Any;

public class AgentOperationStubDecoder implements OperationDecoder<AgentOperation>{
	
	@Override
	public AgentOperation decode(Any any) {
		return new AgentOperation(any.get("class").toString(), any.get("method").toString());
	}
}

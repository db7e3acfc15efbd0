/*
 * Matches agent operation requests against a configured class and method. match0 returns the given
 * service request when both strings are equal, and null otherwise, so a null result means no
 * match.
 */
package com.rensatec.arch.qe.vbank.agent.request;

import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import java.util.Map;
import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@EqualsAndHashCode
public class AgentOperation extends Operation<AgentOperationRequest> {

	@Getter @Accessors(fluent=true)
	private final String clazz;
	
	@Getter @Accessors(fluent=true)
	private final String method;

	public AgentOperation(String clazz, String method) {
		super(AgentOperationRequest.class);
		this.clazz = clazz;
		this.method = method;
	}

	@Override
	protected ServiceRequest<?> match0(Supplier<Map<String,Object>> sharedState, AgentOperationRequest operation, ServiceRequest<?> request) {
		// equals is called on the request's values, so its class and method must be non-null.
		if(operation.clazz().equals(clazz) && operation.method().equals(method)) {
			return request;
		}
		return null;
	}

}

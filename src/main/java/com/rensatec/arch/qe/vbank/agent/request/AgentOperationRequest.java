/*
 * Carries the class and method named by an agent request, tagged with the type "agent" passed to
 * OperationRequest.
 */
package com.rensatec.arch.qe.vbank.agent.request;

import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.jsoniter.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent=true)
@EqualsAndHashCode
public class AgentOperationRequest extends OperationRequest {
	
	/**
	 * Read and written under the JSON key "class", since class cannot be used as a Java field
	 * name.
	 */
	@JsonProperty("class")
	private final String clazz;
	
	private final String method;
	
	public AgentOperationRequest(String clazz, String method) {
		super("agent");
		this.clazz = clazz;
		this.method = method;
	}
}

/*
 * Base for operations bound to one request type: match checks the incoming operation request
 * against that type and, when it fits, hands the cast request and the shared state supplier to the
 * subclass.
 */
package com.rensatec.arch.qe.vbank.operation;

import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.annotation.JsonIgnore;

import java.util.Map;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
public abstract class Operation<T extends OperationRequest> {
	
	@JsonIgnore @Getter @Accessors(fluent=true) private final Class<T> requestType;

	@SuppressWarnings("unchecked")
	public ServiceRequest<?> match(Supplier<Map<String,Object>> sharedState,ServiceRequest<?> request) {
		// isAssignableFrom lets subtypes of the request type match too; null means this operation
		// does not apply.
		if(this.requestType.isAssignableFrom(request.operationRequest().getClass())) {
			return match0(sharedState,(T)request.operationRequest(),request);
		}else {
			return null;
		}
	}
	
	protected abstract ServiceRequest<?> match0(Supplier<Map<String, Object>> sharedState, T operationRequest, ServiceRequest<?> request);

}

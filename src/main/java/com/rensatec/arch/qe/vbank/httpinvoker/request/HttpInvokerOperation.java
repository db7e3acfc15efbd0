/*
 * An HTTP invoker operation defined by path, service class and method. match0 accepts a request
 * when its path and method equal this operation's. On a match it returns a new
 * HttpInvokerServiceRequest with this operation's class name filled in, keeping the start instant,
 * operation request, data and underlying HTTP request.
 */
package com.rensatec.arch.qe.vbank.httpinvoker.request;

import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import java.util.Map;
import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * equals and hashCode compare only path, clazz and method and ignore the parent's state.
 */
@Getter @Accessors(fluent = true) @EqualsAndHashCode(callSuper = false)
public class HttpInvokerOperation extends Operation<HttpInvokerOperationRequest> {

	private final String path;
	private final String clazz;
	private final String method;
	
	public HttpInvokerOperation(String path, String clazz, String method) {
		super(HttpInvokerOperationRequest.class);
		this.path = path;
		this.clazz = clazz;
		this.method = method;
	}
	
	@Override
	protected ServiceRequest<?> match0(Supplier<Map<String,Object>> sharedState,HttpInvokerOperationRequest operation, ServiceRequest<?> request) {
		// clazz is not compared; any mismatch returns null, which means no match.
		if(operation.path().equals(path) && operation.method().equals(method)) {
			// The cast assumes the caller passes an HttpInvokerServiceRequest; any other type
			// throws ClassCastException.
			HttpInvokerServiceRequest invokerRequest = (HttpInvokerServiceRequest) request;
			return new HttpInvokerServiceRequest(request.startInstant(), request.operationRequest(), clazz, request.data(), invokerRequest.request());
		}else {
			return null;
		}
	}
}

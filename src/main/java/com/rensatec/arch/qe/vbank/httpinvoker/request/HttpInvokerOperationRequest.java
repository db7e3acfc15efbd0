package com.rensatec.arch.qe.vbank.httpinvoker.request;

import com.rensatec.arch.qe.vbank.request.OperationRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Input HTTP invoker operation request: the path of the service and the invoked method.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class HttpInvokerOperationRequest extends OperationRequest {

	private final String path;

	private final String method;

	public HttpInvokerOperationRequest(String path, String method) {
		super("httpinvoker");
		this.path = path;
		this.method = method;
	}

}

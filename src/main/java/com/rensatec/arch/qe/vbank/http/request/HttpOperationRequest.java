package com.rensatec.arch.qe.vbank.http.request;

import com.rensatec.arch.qe.vbank.request.OperationRequest;

import io.netty.handler.codec.http.HttpMethod;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Input HTTP operation request: the method and the path, without the query.
 */
@Data
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class HttpOperationRequest extends OperationRequest {

	private final HttpMethod method;

	private final String path;

	public HttpOperationRequest(HttpMethod method, String path) {
		super("http");
		this.method = method;
		this.path = path;
	}

}

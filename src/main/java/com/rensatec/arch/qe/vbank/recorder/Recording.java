/*
 * Mutable holder for one request being recorded. The operation is fixed at construction; the
 * request data, sequence, response body and response protocol data are filled in later by the
 * hook. Setters return this so they can be chained inside computeIfPresent lambdas, and the
 * sequence stays 0 until set.
 */
package com.rensatec.arch.qe.vbank.recorder;

import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.jsoniter.any.Any;

public class Recording {

	private final OperationRequest operation;
	private long sequence;
	private Any request;
	private Any response;
	private Any responseProtocolData;

	public OperationRequest operation() {
		return operation;
	}

	public long sequence() {
		return sequence;
	}

	public Any request() {
		return request;
	}

	public Any response() {
		return response;
	}

	public Any responseProtocolData() {
		return responseProtocolData;
	}

	public Recording(OperationRequest operation) {
		this.operation = operation;
	}

	public Recording sequence(long sequence) {
		this.sequence = sequence;
		return this;
	}

	public Recording request(Any request) {
		this.request = request;
		return this;
	}

	public Recording response(Any response) {
		this.response = response;
		return this;
	}

	public Recording responseProtocolData(Any responseProtocolData) {
		this.responseProtocolData = responseProtocolData;
		return this;
	}

}

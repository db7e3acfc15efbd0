/*
 * Raw service response built by the proxy that holds its output as bytes and also carries a typed
 * response value and a flag telling whether that response should be sent.
 */
package com.rensatec.arch.qe.vbank.proxy.response;

import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.jsoniter.any.Any;

public class ProxyRawServiceResponse<T> extends RawServiceResponse implements ProxyServiceResponse<T> {
	
	private final boolean sendResponse;
	private final T response;

	public ProxyRawServiceResponse(ServiceRequest<?> request, Any protocolData, byte[] output, boolean sendResponse, T response) {
		// The parent receives the request, protocol data and byte output unchanged, with the fixed
		// string "proxy" as its last argument.
		super(request, protocolData, output, "proxy");
		this.sendResponse = sendResponse;
		this.response = response;
	}

	@Override
	public boolean sendResponse() {
		return this.sendResponse;
	}

	@Override
	public T response() {
		return this.response;
	}

}

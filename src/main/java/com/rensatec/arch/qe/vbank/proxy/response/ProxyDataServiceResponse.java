/*
 * Data service response built by the proxy that also carries a typed response value and a flag
 * telling whether that response should be sent.
 */
package com.rensatec.arch.qe.vbank.proxy.response;

import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.response.DataServiceResponse;
import com.jsoniter.any.Any;

public class ProxyDataServiceResponse<T> extends DataServiceResponse implements ProxyServiceResponse<T> {
	
	private final boolean sendResponse;
	private final T response;

	public ProxyDataServiceResponse(ServiceRequest<?> request, Any protocolData, Any output, boolean sendResponse, T response) {
		// The parent receives the request, protocol data and output unchanged, with the fixed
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
		return response;
	}

}

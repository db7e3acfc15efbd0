/*
 * Service response that also exposes a typed response value and a flag telling whether to send it.
 */
package com.rensatec.arch.qe.vbank.proxy.response;

import com.rensatec.arch.qe.vbank.response.ServiceResponse;

public interface ProxyServiceResponse<T> extends ServiceResponse {
	
	T response();
	boolean sendResponse();

}

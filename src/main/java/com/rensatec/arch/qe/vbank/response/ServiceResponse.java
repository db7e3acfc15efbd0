/*
 * Common read-only view of a response: its request, protocol data and source.
 */
package com.rensatec.arch.qe.vbank.response;

import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

public interface ServiceResponse {

	ServiceRequest<?> request();
	
	Any protocolData();
	
	String source();
	
}

/*
 * Shared base for responses: it keeps the originating request, protocol-level data and a source
 * string, all fixed at construction.
 */
package com.rensatec.arch.qe.vbank.response;

import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent=true)
@RequiredArgsConstructor
public abstract class AbstractServiceResponse implements ServiceResponse {

	private final ServiceRequest<?> request;
	
	private final Any protocolData;
	
	private final String source;

}

/*
 * Response carrying an unparsed byte payload alongside the base request, protocol data and source.
 */
package com.rensatec.arch.qe.vbank.response;

import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent=true)
public class RawServiceResponse extends AbstractServiceResponse {
	
	/**
	 * The array reference is stored exactly as passed in.
	 */
	private final byte[] raw;

	public RawServiceResponse(ServiceRequest<?> request, Any protocolData, byte[] raw, String source) {
		super(request,protocolData,source);
		this.raw = raw;
	}
	
}

/*
 * Response carrying processed output next to the protocol data inherited from the base class.
 */
package com.rensatec.arch.qe.vbank.response;

import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent=true)
public class DataServiceResponse extends AbstractServiceResponse {
 
	/**
	 * Unlike the inherited fields, output can be replaced after construction through the fluent
	 * setter.
	 */
	@Setter
	private Any output;

	public DataServiceResponse(ServiceRequest<?> request, Any protocolData, Any output, String source) {
		super(request, protocolData, source);
		this.output = output;
	}
}

/*
 * Event carrying an operation, the service response produced for it and protocol-level data, all
 * in final fields. Unlike the request events, it extends nothing and has no request identifier.
 */
package com.rensatec.arch.qe.vbank.channel.events;

import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class ServiceOperationResponseEvent {
	
	@Getter
    private final OperationRequest operation;

	@Getter
    private final ServiceResponse	response;
	
	/**
	 * The CICS service response encoder fills this with a JSON null value.
	 */
	@Getter
	private final Any protocolData;
    

    public ServiceOperationResponseEvent(final OperationRequest operation, final ServiceResponse	response,final Any protocolData) {
    	this.operation = operation;
        this.response = response;
        this.protocolData=protocolData;
    }

}

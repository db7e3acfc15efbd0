/*
 * Request event pairing a request identifier with the operation being started. The CICS request
 * handler fires it before forwarding the request down the pipeline.
 */
package com.rensatec.arch.qe.vbank.channel.events;

import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.RequestId;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class ServiceStartRequestEvent extends RequestEvent {

    @Getter
    private final OperationRequest operation;

    public ServiceStartRequestEvent(final RequestId id, final OperationRequest operation) {
        super(id);
        this.operation = operation;
    }

}

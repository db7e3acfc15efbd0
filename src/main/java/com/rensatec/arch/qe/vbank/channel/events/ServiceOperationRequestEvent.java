/*
 * Request event that pairs a request identifier, held by the parent, with the invoked operation
 * and its JSON-style data. All three are fixed at construction and read through fluent getters.
 */
package com.rensatec.arch.qe.vbank.channel.events;

import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.RequestId;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class ServiceOperationRequestEvent extends RequestEvent {

    @Getter
    private final OperationRequest operation;

    @Getter
    private final Any data;

    public ServiceOperationRequestEvent(final RequestId id, final OperationRequest operation, final Any data) {
        super(id);
        this.operation = operation;
        this.data = data;
    }

}

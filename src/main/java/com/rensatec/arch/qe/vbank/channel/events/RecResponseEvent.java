/*
 * A response event subtype that adds no fields or behaviour of its own and hands the operation,
 * response and protocol data unchanged to its parent.
 */
package com.rensatec.arch.qe.vbank.channel.events;

import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.jsoniter.any.Any;

public class RecResponseEvent extends ServiceOperationResponseEvent {

    public RecResponseEvent(final OperationRequest operation, final ServiceResponse response,
            final Any protocolData) {
        super(operation, response, protocolData);
    }

}

/*
 * Request event holding a request identifier and the raw inbound message as an untyped object, so
 * a message of any protocol can be attached.
 */
package com.rensatec.arch.qe.vbank.channel.events;

import com.rensatec.arch.qe.vbank.request.RequestId;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class ServiceSpanRequestEvent extends RequestEvent {

    @Getter
    private final Object msg;

    public ServiceSpanRequestEvent(final RequestId id, final Object msg) {
        super(id);
        this.msg = msg;
    }

}

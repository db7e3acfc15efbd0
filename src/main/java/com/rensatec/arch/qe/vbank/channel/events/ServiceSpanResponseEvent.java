/*
 * Carries the outbound message as an untyped object and, unlike its request counterpart, has no
 * request identifier.
 */
package com.rensatec.arch.qe.vbank.channel.events;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class ServiceSpanResponseEvent {

    @Getter
    private final Object msg;

    public ServiceSpanResponseEvent(final Object msg) {
        this.msg = msg;
    }

}

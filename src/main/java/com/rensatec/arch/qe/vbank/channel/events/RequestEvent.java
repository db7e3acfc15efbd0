/*
 * Abstract base for request-side events. It holds the request identifier, which subclasses pass up
 * through the generated all-arguments constructor.
 */
package com.rensatec.arch.qe.vbank.channel.events;

import com.rensatec.arch.qe.vbank.request.RequestId;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@AllArgsConstructor
public abstract class RequestEvent {

    @Getter
    private final RequestId requestId;

}

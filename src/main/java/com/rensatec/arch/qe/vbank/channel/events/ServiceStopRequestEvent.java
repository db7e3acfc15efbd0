/*
 * Records a duration, an operation request and a source label. It does not extend the request
 * event base, so it carries no request identifier.
 */
package com.rensatec.arch.qe.vbank.channel.events;

import com.rensatec.arch.qe.vbank.request.OperationRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@AllArgsConstructor
public class ServiceStopRequestEvent {

    @Getter
    private final long duration;

    @Getter
    private final OperationRequest operationRequest;

    @Getter
    private final String source;

    /**
     * Leaves the operation request null for callers that have none.
     */
    public ServiceStopRequestEvent(long duration, String source) {
        this(duration, null, source);
    }
}

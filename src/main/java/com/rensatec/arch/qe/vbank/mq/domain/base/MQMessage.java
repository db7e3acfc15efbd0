/*
 * The base for messages, holding the header that each subclass passes up through the constructor.
 */
package com.rensatec.arch.qe.vbank.mq.domain.base;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public abstract class MQMessage {
    @Getter
    private final MQMessageHeader header;

    /**
     * Returns true for every message unless a subclass overrides it.
     */
    public boolean isSpanMessage() {
        return true;
    }
}

/*
 * An operation request that passes the protocol to its superclass and adds the host transaction
 * name. Lombok's equals and hashCode also include the superclass state.
 */
package com.rensatec.arch.qe.vbank.common.host.domain;

import com.rensatec.arch.qe.vbank.request.OperationRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode(callSuper = true)
public class HostOperationRequest extends OperationRequest {

    private String transaction;

    public HostOperationRequest(final String protocol, final String transaction) {
        super(protocol);
        this.transaction = transaction;
    }
}

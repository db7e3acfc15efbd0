/*
 * Describes an operation keyed by one transaction code. It registers CICSOperationRequest with the
 * parent as its request type and accepts incoming requests whose transaction equals that code.
 */
package com.rensatec.arch.qe.vbank.cics.contract;

import com.rensatec.arch.qe.vbank.cics.request.CICSOperationRequest;
import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import java.util.Map;
import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = false)
public class CICSOperation extends Operation<CICSOperationRequest> {

    private final String transaction;

    public CICSOperation(final String transactionCode) {
        super(CICSOperationRequest.class);
        this.transaction = transactionCode;
    }

    @Override
    protected ServiceRequest<?> match0(final Supplier<Map<String, Object>> sharedState, final CICSOperationRequest operation, final ServiceRequest<?> request) {
        // Returns the request unchanged when the codes are equal and null otherwise, and
        // sharedState is not read. The request's transaction must be non-null for equals to be
        // called on it.
        if (operation.transaction().equals(transaction)) {
            return request;
        }

        return null;
    }
}

/*
 * Operation matching a HostOperationRequest by transaction code; it returns the given service
 * request on a match and null otherwise.
 */
package com.rensatec.arch.qe.vbank.common.host.contract;

import com.rensatec.arch.qe.vbank.common.host.domain.HostOperationRequest;
import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import java.util.Map;
import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Host operation matching requests by transaction code.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = false)
public class HostOperation extends Operation<HostOperationRequest> {

	/**
	 * Equality and hash code depend on this field alone, since superclass state is excluded.
	 */
	private final String transactionCode;

	public HostOperation(String transactionCode) {
		super(HostOperationRequest.class);
		this.transactionCode = transactionCode;
	}

	@Override
	protected ServiceRequest<?> match0(Supplier<Map<String, Object>> sharedState, HostOperationRequest operation,
			ServiceRequest<?> request) {
		// The comparison is exact and case-sensitive, so "ABC" does not match "abc"; sharedState
		// plays no part in matching.
		if (operation.transaction().equals(transactionCode)) {
			return request;
		}
		return null;
	}
}

/*
 * Contract for a host transaction whose fields are keyed by integer; the code becomes a
 * HostOperation, and the field maps go to the superclass.
 */
package com.rensatec.arch.qe.vbank.common.host.contract;

import com.rensatec.arch.qe.vbank.contract.Contract;

import java.util.Map;

/**
 * Host contract.
 */
public class HostContract extends Contract<Integer, HostOperation, IndexFieldDescription> {

	public HostContract(final String transactionCode, final Map<Integer, IndexFieldDescription> inputFields,
			final Map<Integer, IndexFieldDescription> outputFields) {
		super(new HostOperation(transactionCode), inputFields, outputFields);
	}
}

/*
 * Builds a HostOperation from the string form of the "transaction" member of the JSON operation
 * description.
 */
package com.rensatec.arch.qe.vbank.ims.stub;

import com.rensatec.arch.qe.vbank.common.host.contract.HostOperation;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.jsoniter.any.Any;

public class IMSOperationStubDecoder implements OperationDecoder<HostOperation>{

	@Override
	public HostOperation decode(Any any) {
		return new HostOperation(any.get("transaction").toString());
	}

	
	
}

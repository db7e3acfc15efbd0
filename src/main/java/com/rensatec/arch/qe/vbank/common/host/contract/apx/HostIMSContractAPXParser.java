package com.rensatec.arch.qe.vbank.common.host.contract.apx;

import com.rensatec.arch.qe.vbank.common.host.contract.HostContract;
import com.rensatec.arch.qe.vbank.contract.ContractParser;

import io.netty.buffer.ByteBuf;

/**
 * The apxHost contract type. Nothing in the project describes what an APX contract file holds,
 * so this parser refuses every content.
 */
public class HostIMSContractAPXParser implements ContractParser<HostContract> {

	@Override
	public HostContract parse(ByteBuf content) {
		throw new UnsupportedOperationException("Contract type apxHost is not supported");
	}

}

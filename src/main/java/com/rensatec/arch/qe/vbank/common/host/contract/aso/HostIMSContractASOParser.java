package com.rensatec.arch.qe.vbank.common.host.contract.aso;

import com.rensatec.arch.qe.vbank.common.host.contract.HostContract;
import com.rensatec.arch.qe.vbank.contract.ContractParser;

import io.netty.buffer.ByteBuf;

/**
 * The asoHost contract type. Nothing in the project describes what an ASO contract file holds,
 * so this parser refuses every content.
 */
public class HostIMSContractASOParser implements ContractParser<HostContract> {

	@Override
	public HostContract parse(ByteBuf content) {
		throw new UnsupportedOperationException("Contract type asoHost is not supported");
	}

}

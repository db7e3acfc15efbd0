/*
 * Builds a contract from raw content; DefaultContracts picks a parser by contract type.
 */
package com.rensatec.arch.qe.vbank.contract;

import io.netty.buffer.ByteBuf;

public interface ContractParser<T extends Contract<?,?,?>> {

	T parse(ByteBuf content);
	
}

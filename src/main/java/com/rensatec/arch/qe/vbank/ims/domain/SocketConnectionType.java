/*
 * Connection types, each encoded as the one byte returned by getValue. TRANSACTION is the zero
 * byte.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

public enum SocketConnectionType implements ByteEnum{
	
	TRANSACTION((byte)0x00),
	PERSISTENT((byte)0x10),
	NON_PERSISTENT((byte)0x40);
	
	private final byte value;
	
	private SocketConnectionType(byte value) {
		this.value=value;
	}

	@Override
	public byte getValue() {
		return value;
	}
	
	
}

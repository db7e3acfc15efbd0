/*
 * Maps each message type to the single byte code that getValue returns for the ByteEnum contract.
 * Every constant has a distinct code.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

public enum MessageType implements ByteEnum{
	
	ACK((byte)0x41),
	CANTIMER((byte)0x43),
	DEALLOC((byte)0x44),
	SNDONLYA((byte)0x4B),
	SYNRESPA((byte)0x4C),
	SYNRESP((byte)0x4D),
	NAK((byte)0x4E),
	RESUMET((byte)0x52),
	SENDONLY((byte)0x53),
	NONE((byte)0x20);
	
	private final byte value;
	
	private MessageType(byte value){
		this.value=value;
	}
	
	@Override
	public byte getValue() {
		return value;
	}

}

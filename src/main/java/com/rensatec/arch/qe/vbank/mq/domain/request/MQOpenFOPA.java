/*
 * Holds a fixed 28-byte FOPA block: a 4-character id, five ints and a 4-character property
 * control. It is decoded from a buffer or filled with defaults, and is written back in the same
 * order.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class MQOpenFOPA implements IMQMessageEncoder {
	@Getter private String structId;
	@Getter private int version;
	@Getter private int length;
	@Getter private int defPersistence;
	@Getter private int defPutRespType;
	@Getter private int defReadAHead;
	@Getter private String propertyControl;
	
	/**
	 * Always reads 28 bytes; the length field is stored but does not change how much is read.
	 */
	public MQOpenFOPA(ByteBuf in) {
		this.structId = in.readCharSequence(4,CharsetUtil.UTF_8).toString();
		this.version = in.readInt();
		this.length = in.readInt();
		this.defPersistence  = in.readInt();
		this.defPutRespType = in.readInt();
		this.defReadAHead = in.readInt();
		this.propertyControl = in.readCharSequence(4,CharsetUtil.UTF_8).toString();
	}
	
	public MQOpenFOPA() {
		this.structId =Strings.padEnd("FOPA",4, ' ');
		this.version = 1;
		// 28 matches the encoded size: 4 + 5 × 4 + 4 bytes.
		this.length = 28;
		this.defPersistence = -1;
		this.defPutRespType = -1;
		this.defReadAHead= 538976288; // 0x20202020
		// "IMM0" is already four characters, so padEnd leaves it unchanged.
		this.propertyControl = Strings.padEnd("IMM0",4, ' ');
	}

	@Override
	public void encode(ByteBuf buffer) {
		buffer.writeCharSequence(this.structId, CharsetUtil.UTF_8);
		buffer.writeInt(this.version);
		buffer.writeInt(this.length);
		buffer.writeInt(this.defPersistence);
		buffer.writeInt(this.defPutRespType);
		buffer.writeInt(this.defReadAHead);
		buffer.writeCharSequence(this.propertyControl, CharsetUtil.UTF_8);
		
	}
}

/*
 * Holds an object descriptor whose layout grows with its version. Version 1 is 168 bytes: an id,
 * the version, the type and four padded names. Version 2 adds seven ints, for 196 bytes. Decoding
 * and encode both branch on the version, so they stay in step.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class MQOpenDescriptor implements IMQMessageEncoder {

	@Getter private String structId; // MQOD_STRUC_ID
	@Getter private int version;
	@Getter private int objType; 
	@Getter private String objName;  
	@Getter private String objQMgr;  
	@Getter private String dynQName; 	
	@Getter private String altUserId; 
	@Getter private int knowDestCount; 
	@Getter private int unknowDestCount; 
	@Getter private int invalidDestCount; 
	@Getter private int offsetOfFirstOR;
	@Getter private int offsetOfFirstRR; 
	@Getter private int addrOfFirstOR; 
	@Getter private int addrOfFirstRR;

	public MQOpenDescriptor(ByteBuf in) {
		this.structId = in.readCharSequence(4,CharsetUtil.UTF_8).toString();
		this.version = in.readInt();
		this.objType = in.readInt();
		this.objName = in.readCharSequence(48,CharsetUtil.UTF_8).toString();
		this.objQMgr = in.readCharSequence(48,CharsetUtil.UTF_8).toString();
		this.dynQName = in.readCharSequence(48,CharsetUtil.UTF_8).toString();
		this.altUserId = in.readCharSequence(12,CharsetUtil.UTF_8).toString();

		// Only version 2 reads the extra ints. Any other version value, including higher ones,
		// stops after altUserId and leaves those ints at 0.
		if (this.version == 2) {
			this.knowDestCount = in.readInt();
			this.unknowDestCount = in.readInt();
			this.invalidDestCount= in.readInt();
			this.offsetOfFirstOR= in.readInt();
			this.offsetOfFirstRR= in.readInt();
			this.addrOfFirstOR = in.readInt();
			this.addrOfFirstRR = in.readInt();
		}
	}
	
	/**
	 * The default is version 1, so the destination and offset fields stay 0 and are never written.
	 * Names are space-padded to their widths so that encode emits exactly 168 bytes for ASCII
	 * text.
	 */
	public MQOpenDescriptor() {
		this.structId = Strings.padEnd("OD",4, ' ');
		this.version = 1;
		this.objType = 5;
		this.objName = Strings.padEnd("",48, ' ');  
		this.objQMgr = Strings.padEnd("",48, ' ');  
		this.dynQName = Strings.padEnd("AMQ.*",48, ' ');   
		this.altUserId = Strings.padEnd("",12, ' ');
	}

	@Override
	public void encode(ByteBuf buffer) {
		// Strings are written as they are held, without padding. Decoded values already carry
		// their read widths, so they round-trip unchanged.
		buffer.writeCharSequence(structId, CharsetUtil.UTF_8);
		buffer.writeInt(this.version);
		buffer.writeInt(this.objType); 
		buffer.writeCharSequence(this.objName, CharsetUtil.UTF_8);  
		buffer.writeCharSequence(this.objQMgr, CharsetUtil.UTF_8);  
		buffer.writeCharSequence(this.dynQName, CharsetUtil.UTF_8);	
		buffer.writeCharSequence(this.altUserId, CharsetUtil.UTF_8);
		
		if (this.version == 2) {
			buffer.writeInt(this.knowDestCount);
			buffer.writeInt(this.unknowDestCount);
			buffer.writeInt(this.invalidDestCount);
			buffer.writeInt(this.offsetOfFirstOR);
			buffer.writeInt(this.offsetOfFirstRR);
			buffer.writeInt(this.addrOfFirstOR);
			buffer.writeInt(this.addrOfFirstRR);
		}
	}
}

/*
 * Represents an inquiry request that holds an API header, two counts and a list of integer
 * selectors. It is either decoded from a buffer or built for an object handle. encode writes the
 * header, the selector list's size, the two counts and then each selector.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class MQInq extends MQMessageReply {

	@Getter private final MQAPIHeader apiHeader;
	@Getter private int selectorCount;
	@Getter private final int integerCount;
	@Getter private final int characterLength;
	@Getter private final List<Integer> selectors;
	@Getter private String charValues;

	/**
	 * Reads the three counts and then exactly selectorCount selectors; a zero or negative count
	 * adds none. Character values are not read and stay empty.
	 */
	public MQInq(MQMessageHeader header, ByteBuf in) {
		super(header);
		this.header().segmentType(SegmentType.MQINQ);
		this.selectors = new ArrayList<>();
		this.apiHeader = new MQAPIHeader(in);
		this.selectorCount = in.readInt();
		this.integerCount = in.readInt();
		this.characterLength = in.readInt();
		int i=1;
		 while( i<=selectorCount) {
			selectors.add(in.readInt());
			i++;
		 }
		this.charValues = "";
	}

	/**
	 * Handle 2 gets two selectors, integerCount 2 and no character data. Any other handle gets
	 * five selectors, integerCount 3 and a character length of 96. Both lists are fixed-size
	 * Arrays.asList views, so adding to them throws.
	 */
	public  MQInq(MQMessageHeader header, final int objHdl) {
		super(header);
		this.header().segmentType(SegmentType.MQINQ);
		this.apiHeader = new MQAPIHeader(objHdl);
		if (objHdl == 2) {
			this.selectors = Arrays.asList(32, 31);
			this.integerCount = this.selectors.size() ;
			this.characterLength = 0;

		}else {
			this.selectors = Arrays.asList(31, 32, 2, 2015, 2032);
			this.integerCount = 3;
			this.characterLength = 96;

		}
	}

	@Override
	public void encode(ByteBuf buffer) {
		this.apiHeader.encode(buffer);
		// The count is taken from the list because this constructor leaves selectorCount at 0.
		buffer.writeInt(this.selectors.size());
		buffer.writeInt(this.integerCount);
		buffer.writeInt(this.characterLength);
		this.selectors.forEach(buffer::writeInt);
	}
}

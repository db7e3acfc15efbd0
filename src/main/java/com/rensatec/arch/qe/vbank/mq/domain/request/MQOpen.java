/*
 * Represents an open request made of an API header, an object descriptor, an options word and a
 * FOPA block. It is built with defaults or decoded from a buffer, and encode writes the parts in
 * the same order in which they are read.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class MQOpen extends MQMessageReply {

	@Getter private final MQAPIHeader apiHeader;
	@Getter private MQOpenDescriptor descriptor;
	@Getter private int options;
	@Getter private MQOpenFOPA fopa;

	public MQOpen(MQMessageHeader header, int options) {
		super(header);
		this.header().segmentType(SegmentType.MQOPEN);
		this.apiHeader = new MQAPIHeader();
		this.options = options;
		this.descriptor = new MQOpenDescriptor();
		this.fopa = new MQOpenFOPA();
	}

	public MQOpen(MQMessageHeader header, ByteBuf in) {
		super(header);
		this.header().segmentType(SegmentType.MQOPEN);
		this.apiHeader = new MQAPIHeader(in);
		// The descriptor must be read before options, because its size depends on its version (168
		// or 196 bytes) and so moves the offset of options.
		this.descriptor = new MQOpenDescriptor(in);
		this.options = in.readInt();
		this.fopa = new MQOpenFOPA(in);

	}

	@Override
	public void encode(ByteBuf buffer) {
		this.apiHeader.encode(buffer);
		this.descriptor.encode(buffer);
		buffer.writeInt(this.options);
		this.fopa.encode(buffer);
	}
}

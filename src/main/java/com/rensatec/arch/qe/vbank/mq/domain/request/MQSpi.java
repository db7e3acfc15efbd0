/*
 * Builds and parses an SPI segment whose body depends on the SPI header's type. A QUERY body holds
 * the SPQU and SPQI parts, an OPEN body holds SPOU, SPOI and the LPOO open options, and other
 * types have no body. encode writes the API header, the SPI header and then only the parts of that
 * type.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQAPIHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQSpiStructType;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQSpiType;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class MQSpi extends MQMessageReply {
    @Getter private final MQAPIHeader apiHeader;
    @Getter private final MQSpiHeader spiHeader;
    /**
     * The parsing constructor sets these only for the matching type and leaves the rest null, and
     * encode never reads those.
     */
    @Getter private MQSpiObject spqu;
    @Getter private MQSpiObject spqi;
    @Getter private MQSpiObject spou;
    @Getter private MQSpiObject spoi;
    @Getter private MQSpiLPOO lpoo;
    public MQSpi(MQMessageHeader mqHeader, MQSpiType spiType, String queueName) {
        super(mqHeader);
        this.header().segmentType(SegmentType.SPI);
        this.apiHeader = new MQAPIHeader();
        // Only OPEN sets the object handle to -1 and the reply length to 21000; other types keep
        // the API header defaults.
        if (MQSpiType.OPEN == spiType) {
            this.apiHeader.objHdl(-1);
            this.apiHeader.replyLent(21000);
        }
        this.spiHeader = new MQSpiHeader(spiType);
        // All five parts are built whatever the type, though encode writes only the ones for it.
        this.spqu = new MQSpiObject(MQSpiStructType.SPQU, 1, 12);
        this.spqi = new MQSpiObject(MQSpiStructType.SPQI, 1, 12);
        this.spou = new MQSpiObject(MQSpiStructType.SPOU, 1, 12);
        this.spoi = new MQSpiObject(MQSpiStructType.SPOI, 1, 444);
        this.lpoo = new MQSpiLPOO(queueName);
    }
    public MQSpi(MQMessageHeader mqHeader, ByteBuf byteBuf) {
        super(mqHeader);
        this.header().segmentType(SegmentType.SPI);
        this.apiHeader = new MQAPIHeader(byteBuf);
        this.spiHeader = new MQSpiHeader(byteBuf);
        // The parts are recreated with the building constructor's fixed values; for QUERY nothing
        // is read from the buffer for them.
        if (MQSpiType.QUERY == this.spiHeader.type()) {
            this.spqu = new MQSpiObject(MQSpiStructType.SPQU, 1, 12);
            this.spqi = new MQSpiObject(MQSpiStructType.SPQI, 1, 12);
        } else if (MQSpiType.OPEN == this.spiHeader.type()) {
            // 12 bytes is one encoded part, a 4-character struct name plus two ints, so each skip
            // passes a part that is then rebuilt with fixed values.
            byteBuf.skipBytes(12);
            this.spou = new MQSpiObject(MQSpiStructType.SPOU, 1, 12);
            byteBuf.skipBytes(12);
            this.spoi = new MQSpiObject(MQSpiStructType.SPOI, 1, 444);
            this.lpoo = new MQSpiLPOO(byteBuf);
        }
        // Drains the buffer, because the LPOO parser copies its extra data through a slice that
        // leaves the reader index unmoved, and bytes of other types stay unread until here.
        byteBuf.skipBytes(byteBuf.readableBytes());
    }

    @Override
    public void encode(ByteBuf byteBuf) {
        this.apiHeader.encode(byteBuf);
        this.spiHeader.encode(byteBuf);
        if (MQSpiType.QUERY == this.spiHeader.type()) {
            this.spqu.encode(byteBuf);
            this.spqi.encode(byteBuf);
        } else if (MQSpiType.OPEN == this.spiHeader.type()) {
            this.spou.encode(byteBuf);
            this.spoi.encode(byteBuf);
            this.lpoo.encode(byteBuf);
        }
    }
}

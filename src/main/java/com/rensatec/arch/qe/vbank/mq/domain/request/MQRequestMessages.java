/*
 * Models a request-messages segment. One constructor fills every field with fixed values around a
 * caller-supplied correlation id for sending, and the other reads only the correlation id from a
 * received buffer. encode writes the fields in declaration order as 4-byte ints and two shorts, 64
 * bytes in all, then the id bytes.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(fluent = true,chain = true)
public class MQRequestMessages extends MQMessageReply {
    @Getter @Setter
    private int version;
    @Getter @Setter
    private int handle;
    @Getter @Setter
    private int recvBytes;
    @Getter @Setter
    private int rqstBytes;
    @Getter @Setter
    private int maxMsgLent;
    @Getter @Setter
    private int getMsgOpt;
    @Getter @Setter
    private int waitIntrv;
    @Getter @Setter
    private int queStatus;
    @Getter @Setter
    private int rqstFlags;
    @Getter @Setter
    private int glbMsgIdx;
    @Getter @Setter
    private short selectIdx;
    @Getter @Setter
    private short mqmdVers;
    @Getter @Setter
    private int ccsid;
    @Getter @Setter
    private int encoding;
    @Getter @Setter
    private int msgSeqNum;
    @Getter @Setter
    private int offset;
    @Getter @Setter
    private int matchOpt;
    /**
     * Read as exactly 24 bytes but written at whatever length the array has, so only a 24-byte
     * array keeps encode in step with the reading constructor.
     */
    @Getter
    private final byte[] matchCorrelId;
    public MQRequestMessages(MQMessageHeader mqHeader, ByteBuf byteBuf) {
        super(mqHeader);
        // 64 is the size encode gives the fields before the id: 15 ints of 4 bytes plus 2 shorts
        // of 2 bytes. Nothing skipped is kept, so every int and short field stays zero on this
        // path.
        byteBuf.skipBytes(64); // Skip request data
        this.matchCorrelId = new byte[24];
        byteBuf.readBytes(this.matchCorrelId);
    }
    public MQRequestMessages(MQMessageHeader mqHeader, byte[] matchCorrelId) {
        super(mqHeader);
        // Only this constructor sets the segment type; the reading constructor keeps the header's
        // own.
        this.header().segmentType(SegmentType.REQUEST_MSGS);
        this.version = 1;
        this.handle = 6;
        this.recvBytes = 0;
        this.rqstBytes = 1;
        this.maxMsgLent = 4096;
        this.getMsgOpt = 33554437;
        this.waitIntrv = 0;
        this.queStatus = 0;
        this.rqstFlags = 24;
        this.glbMsgIdx = 0;
        this.selectIdx = 1;
        this.mqmdVers = 2;
        this.ccsid = 819;
        this.encoding = 273;
        this.msgSeqNum = 0;
        this.offset = 0;
        this.matchOpt = 2;
        this.matchCorrelId = matchCorrelId;
    }

    @Override
    public void encode(ByteBuf byteBuf) {
        // ByteBuf writes big-endian by default; this order must match the 64 bytes the reading
        // constructor skips.
        byteBuf.writeInt(this.version);
        byteBuf.writeInt(this.handle);
        byteBuf.writeInt(this.recvBytes);
        byteBuf.writeInt(this.rqstBytes);
        byteBuf.writeInt(this.maxMsgLent);
        byteBuf.writeInt(this.getMsgOpt);
        byteBuf.writeInt(this.waitIntrv);
        byteBuf.writeInt(this.queStatus);
        byteBuf.writeInt(this.rqstFlags);
        byteBuf.writeInt(this.glbMsgIdx);
        byteBuf.writeShort(this.selectIdx);
        byteBuf.writeShort(this.mqmdVers);
        byteBuf.writeInt(this.ccsid);
        byteBuf.writeInt(this.encoding);
        byteBuf.writeInt(this.msgSeqNum);
        byteBuf.writeInt(this.offset);
        byteBuf.writeInt(this.matchOpt);
        byteBuf.writeBytes(this.matchCorrelId);
    }
}

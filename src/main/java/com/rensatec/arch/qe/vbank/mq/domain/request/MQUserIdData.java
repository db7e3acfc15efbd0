/*
 * Builds a user-id data segment with blank fixed-width fields and writes them in declaration
 * order. Each space is one UTF-8 byte, so encode writes 4+12+12+64 = 92 text bytes, one length
 * byte and 39 extra bytes, 132 in all.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageHeader;
import com.rensatec.arch.qe.vbank.mq.domain.base.MQMessageReply;
import com.rensatec.arch.qe.vbank.mq.domain.type.SegmentType;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

public class MQUserIdData extends MQMessageReply {

    private String structId;
    private String userId;
    private String password;
    private String longUID;
    private byte sidLen;
    private byte[] extraData;

    public MQUserIdData(MQMessageHeader header) {
        super(header);
        // Changes the passed header in place, so the caller's header object also becomes
        // USERID_DATA.
        this.header().segmentType(SegmentType.USERID_DATA);
        this.structId = Strings.padEnd("UID", 4,' ');
        this.userId = Strings.padEnd("", 12,' ');
        this.password = Strings.padEnd("", 12,' ');
        this.longUID = Strings.padEnd("", 64,' ');
        this.sidLen = 0;
        // A new Java byte array is zero-filled, so 39 zero bytes are written.
        this.extraData = new byte[39];
    }


    @Override
    public void encode(ByteBuf buffer) {
        buffer.writeCharSequence(this.structId, CharsetUtil.UTF_8);
        buffer.writeCharSequence(this.userId, CharsetUtil.UTF_8);
        buffer.writeCharSequence(this.password, CharsetUtil.UTF_8);
        buffer.writeCharSequence(this.longUID, CharsetUtil.UTF_8);
        buffer.writeByte(this.sidLen);
        buffer.writeBytes(this.extraData);
    }


}

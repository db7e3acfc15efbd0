/*
 * Encodes and parses the LPOO open-options structure of an SPI OPEN body. The building constructor
 * sets fixed defaults and hands the queue name to a nested queue-protect part. encode writes the
 * struct name, seven ints, that part, two more ints, then fixed padding and trailer bytes. The
 * parsing constructor reads the same leading fields and copies every remaining byte into
 * extraDataBuffer, which encode does not write back.
 */
package com.rensatec.arch.qe.vbank.mq.domain.request;

import com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder;
import com.rensatec.arch.qe.vbank.mq.domain.type.MQSpiStructType;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(fluent = true, chain = true)
public class MQSpiLPOO implements IMQMessageEncoder {
    @Getter @Setter
    private MQSpiStructType structType;
    @Getter @Setter
    private int version;
    @Getter @Setter
    private int lpiVersion;
    @Getter @Setter
    private int lpiOpts;
    @Getter @Setter
    private int defPersistence;
    @Getter @Setter
    private int defPutRespType;
    @Getter @Setter
    private int defReadAHead;
    @Getter @Setter
    private int propertyCtl;
    @Getter @Setter
    private MQSpiLPOOQProtect qprotect;
    @Getter @Setter
    private int options;
    @Getter @Setter
    private int extraData;
    /**
     * Filled only by parsing; the building constructor sets it empty and encode never writes it.
     */
    @Getter @Setter
    private byte[] extraDataBuffer;
    /**
     * encode does not write this field, since the name reaches the wire through qprotect; the
     * parsing constructor leaves it null.
     */
    @Getter @Setter
    private String qrName;
    public MQSpiLPOO(ByteBuf byteBuf) {
        // Enum valueOf throws IllegalArgumentException when the 4 characters match no constant
        // name.
        this.structType = MQSpiStructType.valueOf(byteBuf.readCharSequence(4, CharsetUtil.UTF_8).toString());
        this.version = byteBuf.readInt();
        this.lpiVersion = byteBuf.readInt();
        this.lpiOpts = byteBuf.readInt();
        this.defPersistence = byteBuf.readInt();
        this.defPutRespType = byteBuf.readInt();
        this.defReadAHead = byteBuf.readInt();
        this.propertyCtl = byteBuf.readInt();
        this.qprotect = new MQSpiLPOOQProtect(byteBuf);
        this.options = byteBuf.readInt();
        this.extraData = byteBuf.readInt();
        // The slice keeps its own indices, so the copy does not move this buffer's reader index
        // and the caller must skip these bytes itself.
        var slice = byteBuf.slice(byteBuf.readerIndex(), byteBuf.readableBytes());
        this.extraDataBuffer = new byte[slice.readableBytes()];
        slice.readBytes(this.extraDataBuffer);
    }
    public MQSpiLPOO(String qrName) {
        this.structType = MQSpiStructType.LPOO;
        this.version = 1;
        this.lpiVersion = 1040;
        this.lpiOpts = 0;
        this.defPersistence = -1;
        this.defPutRespType = -1;
        this.defReadAHead = -1;
        this.propertyCtl = -1;
        this.qprotect = new MQSpiLPOOQProtect(qrName);
        this.options = 538976288;
        this.extraData = 538976288;
        this.extraDataBuffer = new byte[0];
        this.qrName = qrName;
    }
    @Override
    public void encode(ByteBuf byteBuf) {
        // With LPOO the name is 4 bytes and the whole structure is 432 bytes: 4, then 28 of ints,
        // 48 of queue protect, 8 of ints, 52 and 60 of padding, 168 zeros and 64 trailing bytes.
        byteBuf.writeCharSequence(this.structType().name(), CharsetUtil.UTF_8);
        byteBuf.writeInt(this.version);
        byteBuf.writeInt(this.lpiVersion);
        byteBuf.writeInt(this.lpiOpts);
        byteBuf.writeInt(this.defPersistence);
        byteBuf.writeInt(this.defPutRespType);
        byteBuf.writeInt(this.defReadAHead);
        byteBuf.writeInt(this.propertyCtl);
        this.qprotect.encode(byteBuf);
        byteBuf.writeInt(this.options);
        byteBuf.writeInt(this.extraData);
        // padEnd only lengthens, and these inputs are shorter than their targets, so each run is
        // exactly 52 or 60 single-byte characters.
        byteBuf.writeCharSequence(Strings.padEnd("", 52, ' '), CharsetUtil.UTF_8);
        byteBuf.writeCharSequence(Strings.padEnd("AMQ.*", 60, ' '), CharsetUtil.UTF_8);
        // fixed trailing bytes of the open request
        byteBuf.writeBytes(new byte[168]);
        // These 64 bytes follow the 168 zeros and depend on no field, so each call writes them the
        // same.
        byteBuf.writeBytes(new byte[6]); byteBuf.writeByte(1); byteBuf.writeByte(0x90);
        byteBuf.writeBytes(new byte[8]);
        byteBuf.writeBytes(new byte[2]); byteBuf.writeByte(4); byteBuf.writeByte(0xB8);
        byteBuf.writeBytes(new byte[4]);
        byteBuf.writeBytes(new byte[2]); byteBuf.writeByte(1); byteBuf.writeByte(0x90);
        byteBuf.writeBytes(new byte[2]); byteBuf.writeByte(40); byteBuf.writeByte(0);
        byteBuf.writeBytes(new byte[6]);
        byteBuf.writeByte(4); byteBuf.writeByte(0xB8);
        byteBuf.writeBytes(new byte[6]);
        byteBuf.writeByte(1); byteBuf.writeByte(0x90);
        byteBuf.writeBytes(new byte[2]); byteBuf.writeByte(40);
        byteBuf.writeBytes(new byte[5]);
        byteBuf.writeBytes(new byte[2]); byteBuf.writeByte(4); byteBuf.writeByte(0xB8);
        byteBuf.writeBytes(new byte[4]);
    }

}

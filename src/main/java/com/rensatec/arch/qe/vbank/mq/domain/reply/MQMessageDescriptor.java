/*
 * Holds a message descriptor as a fixed 364-byte block of ints, longs, byte arrays and
 * space-padded text fields. The no-argument constructor fills it with constant defaults, the
 * buffer constructor reads it field by field from an incoming message, and encode writes the same
 * fields in the same order and widths. Only fields with setters, such as the ids, reply names,
 * user id and put details, can change after construction; the rest are final. Each offset depends
 * on every earlier field keeping its width, so reading and encoding must be changed together.
 */
package com.rensatec.arch.qe.vbank.mq.domain.reply;

import com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The type Mq message descriptor.
 */
@Accessors(fluent = true)
public class MQMessageDescriptor implements IMQMessageEncoder {

    /**
     * Structure identifier
     */
    @Getter
    private final String structId;

    /**
     * Structure version number
     */
    @Getter
    private final int version;

    /**
     * Options for report messages
     */
    @Getter
    private final int report;

    /**
     * Message type
     */
    @Getter
    private final int msgType;

    /**
     * Message lifetime
     */
    @Getter
    private final int expiry;

    /**
     * Feedback or reason code
     */
    @Getter
    private final int feedback;

    /**
     * Numeric encoding
     */
    @Accessors(fluent = true)
    @Getter
    @Setter
    private int encoding;

    /**
     * Coded character set id
     */
    @Getter
    private final int cssid;

    /**
     * Format name
     */
    @Getter
    private final String format;

    /**
     * Message priority
     */
    @Getter
    private final int priority;

    /**
     * Message persistence
     */
    @Getter
    private final int persist;

    /**
     * Message identifier
     */
    @Accessors(fluent = true)
    @Getter
    @Setter
    private byte[] msgId;

    /**
     * Correlation identifier
     */
    @Accessors(fluent = true)
    @Getter
    @Setter
    private byte[] correlId;

    /**
     * Backout counter
     */
    @Getter
    private final int backoCnt;

    /**
     * Name of reply queue
     */
    @Accessors(fluent = true)
    @Getter
    @Setter
    private String replyToQ;

    /**
     * Name of reply queue manager
     */
    @Accessors(fluent = true)
    @Getter
    @Setter
    private String replyToQMgr;

    /**
     * User identifier
     */
    @Accessors(fluent = true)
    @Getter
    @Setter
    private String userId;

    /**
     * Accounting token
     */
    @Getter
    private final byte[] accnTok;

    /**
     * Application ID data
     */
    @Getter
    private final String appIdData;

    /**
     * Type of application that put the message
     */
    @Accessors(fluent = true)
    @Getter
    @Setter
    private int putAppTyp;

    /**
     * Name of application that put the message
     */
    @Accessors(fluent = true)
    @Getter
    @Setter
    private String putAppNme;

    /**
     * Date when the message has been put
     */
    @Accessors(fluent = true)
    @Getter
    @Setter
    private long putDatGMT;

    /**
     * Time when the message has been put
     */
    @Accessors(fluent = true)
    @Getter
    @Setter
    private long putTimGMT;

    /**
     * Application originate data
     */
    @Getter
    private final int appOriDat;

    /**
     * Group identifier
     */
    @Getter
    private final byte[] groupId;

    /**
     * Sequence number of logical message within group
     */
    @Getter
    private final int msgSecNum;

    /**
     * Offset of data in physical message from start of logical message
     */
    @Getter
    private final int offset;

    /**
     * Message flags
     */
    @Getter
    private final int msgFlags;

    /**
     * Length of original message
     */
    @Getter
    private final int origLen;

    /**
     * Instantiates a new Mq message descriptor.
     */
    public MQMessageDescriptor() {
        // Text defaults are padded to their wire widths, so "MD" becomes four characters ending in
        // two spaces.
        this.structId = Strings.padEnd("MD", 4, ' ');
        this.version = 2;
        this.report = 0;
        this.msgType = 2;
        this.expiry = 60000;
        this.feedback = 0;
        this.encoding = 273;
        this.cssid = 819;
        this.format = Strings.padEnd("MQIMS", 8, ' ');
        this.priority = 0;
        this.persist = 2;
        // The id and token arrays are allocated at their wire sizes, 24, 24, 32 and 24 bytes, all
        // zeros, since encode writes arrays as they stand.
        this.msgId = new byte[24];
        this.correlId = new byte[24];
        this.backoCnt = 0;
        // The reply queue, reply queue manager and user id start as null, and encode calls trim on
        // them, so they must be set through their setters before encode is called.
        this.replyToQ = null;
        this.replyToQMgr = null;
        this.userId = null;
        this.accnTok = new byte[32];
        this.appIdData = Strings.padEnd("TxSincrono", 32, ' ');
        this.putAppTyp = 0;
        this.putAppNme = Strings.padEnd("", 28, ' ');
        this.putDatGMT = 0L;
        this.putTimGMT = 0L;
        this.appOriDat = 0;
        this.groupId = new byte[24];
        this.msgSecNum = 1;
        this.offset = 0;
        this.msgFlags = 0;
        this.origLen = -1;
    }


    /**
     * Instantiates a new Mq message descriptor.
     *
     * @param buffer the buffer
     */
    public MQMessageDescriptor(final ByteBuf buffer) {
        // Reads 364 bytes from the reader index: text fields by fixed byte counts, arrays by their
        // sizes, and the rest as big-endian ints and longs as ByteBuf reads them.
        var pcorrelId = new byte[24];
        var pmsgId = new byte[24];
        var paccnTok = new byte[32];

        this.structId = buffer.readCharSequence(4, CharsetUtil.UTF_8).toString();
        this.version = buffer.readInt();
        this.report = buffer.readInt();
        this.msgType = buffer.readInt();
        this.expiry = buffer.readInt();
        this.feedback = buffer.readInt();
        this.encoding = buffer.readInt();
        this.cssid = buffer.readInt();
        this.format = buffer.readCharSequence(8, CharsetUtil.UTF_8).toString();
        this.priority = buffer.readInt();
        this.persist = buffer.readInt();
        buffer.readBytes(pmsgId);
        this.msgId = pmsgId;
        buffer.readBytes(pcorrelId);
        this.correlId = pcorrelId;
        this.backoCnt = buffer.readInt();
        // Names are read at full width, trailing spaces included; encode trims and re-pads them,
        // so the width on the wire is kept either way.
        this.replyToQ = buffer.readCharSequence(48, CharsetUtil.UTF_8).toString();
        this.replyToQMgr = buffer.readCharSequence(48, CharsetUtil.UTF_8).toString();
        this.userId = buffer.readCharSequence(12, CharsetUtil.UTF_8).toString();
        buffer.readBytes(paccnTok);
        this.accnTok = paccnTok;
        this.appIdData = buffer.readCharSequence(32, CharsetUtil.UTF_8).toString();
        this.putAppTyp = buffer.readInt();
        this.putAppNme = buffer.readCharSequence(28, CharsetUtil.UTF_8).toString();
        this.putDatGMT = buffer.readLong();
        this.putTimGMT = buffer.readLong();
        this.appOriDat = buffer.readInt();
        // The 24 group id bytes are skipped and groupId is set to zeros, so encoding a descriptor
        // that was read writes a zero group id whatever arrived.
        buffer.skipBytes(24);
        this.groupId = new byte[24];
        this.msgSecNum = buffer.readInt();
        this.offset = buffer.readInt();
        this.msgFlags = buffer.readInt();
        this.origLen = buffer.readInt();
    }

    /**
     * Writes the fields in the same order as the buffer constructor reads them; with ASCII text
     * and arrays of 24, 24, 32 and 24 bytes this is exactly 364 bytes.
     */
    @Override
    public void encode(final ByteBuf buffer) {
        // padEnd adds spaces but never shortens, so each text value must already fit its width, or
        // every later field is shifted.
        buffer.writeCharSequence(Strings.padEnd(structId, 4, ' '), CharsetUtil.UTF_8);
        buffer.writeInt(version);
        buffer.writeInt(report);
        buffer.writeInt(msgType);
        buffer.writeInt(expiry);
        buffer.writeInt(feedback);
        buffer.writeInt(encoding);
        buffer.writeInt(cssid);
        buffer.writeCharSequence(Strings.padEnd(format, 8, ' '), CharsetUtil.UTF_8);
        buffer.writeInt(priority);
        buffer.writeInt(persist);
        // The arrays go out with no length check, so a msgId or correlId set through its setter
        // must be exactly 24 bytes to keep the layout.
        buffer.writeBytes(msgId);
        buffer.writeBytes(correlId);
        buffer.writeInt(backoCnt);
        // Trim then pad: a queue name read as "Q1" plus 46 spaces, or set as plain "Q1", is
        // written as the same 48 bytes.
        buffer.writeCharSequence(Strings.padEnd(replyToQ.trim(), 48, ' '), CharsetUtil.UTF_8);
        buffer.writeCharSequence(Strings.padEnd(replyToQMgr.trim(), 48, ' '), CharsetUtil.UTF_8);
        buffer.writeCharSequence(Strings.padEnd(userId.trim(), 12, ' '), CharsetUtil.UTF_8);
        buffer.writeBytes(accnTok);
        buffer.writeCharSequence(Strings.padEnd(appIdData, 32, ' '), CharsetUtil.UTF_8);
        buffer.writeInt(putAppTyp);
        buffer.writeCharSequence(Strings.padEnd(putAppNme, 28, ' '), CharsetUtil.UTF_8);
        buffer.writeLong(putDatGMT);
        buffer.writeLong(putTimGMT);
        buffer.writeInt(appOriDat);
        buffer.writeBytes(groupId);
        buffer.writeInt(msgSecNum);
        buffer.writeInt(offset);
        buffer.writeInt(msgFlags);
        buffer.writeInt(origLen);
    }
}

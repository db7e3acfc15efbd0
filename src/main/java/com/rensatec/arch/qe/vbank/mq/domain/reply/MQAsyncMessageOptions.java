/*
 * Holds the fixed options block that precedes the message descriptor in an asynchronous message
 * segment. It is either read field by field from an incoming buffer or built from constants around
 * a response queue name. Encode writes the same fields back in the same order and widths. Reading
 * and writing must stay in step, because no field is marked except by its position. The one
 * variable part is the resolved queue name, whose byte count is given by the single length byte
 * written before it.
 */
package com.rensatec.arch.qe.vbank.mq.domain.reply;

import com.rensatec.arch.qe.vbank.mq.domain.base.IMQMessageEncoder;
import com.google.common.base.Strings;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The type Mq async message options.
 */
@Accessors(fluent = true)
public class MQAsyncMessageOptions implements IMQMessageEncoder {
    
    /**
     * Version (Hard)
     */
    @Getter
    private int version;
    
    /**
     * Asyn-Handle (Hard)
     */
    @Getter
    private int handle;
    
    /**
     * Message Index
     */
    @Getter
    private int msgIndex;
    
    /**
     * Global Message Index
     */
    @Getter
    private int glbMsgIdx;
    
    /**
     * Segment length (Hard)
     */
    @Getter
    private int segLength;
    
    /**
     * Segment Index (Hard)
     */
    @Getter
    private short segmIndex;
    
    /**
     * Selector Index (Hard)
     */
    @Getter
    private short seleIndex;
    
    /**
     * Reason Code (Hard)
     */
    @Getter
    private int reasonCod;
    
    /**
     * Total Message Length (Hard)
     */
    @Getter
    private int totMsgLen;
    
    /**
     * Actual Message Length (Hard)
     */
    @Getter
    private int actMsgLen;
    
    /**
     * Message-Token
     */
    @Getter
    private byte[] msgToken;
    
    /**
     * Resolved name status indicator (Hard)
     */
    @Getter
    private short status;
    
    /**
     * Resolved Queue Name length
     */
    @Getter
    private byte resolQNLn;
    
    /**
     * Resolved name (responseQueue)
     */
    @Getter
    private String resolQNme;
    
    /**
     * Padding (Hard)
     */
    @Getter
    private byte[] padding;
    
    /**
     * Consumes 57 bytes plus the queue name length from the reader index: five ints, two shorts,
     * three ints, a 16-byte token, a short, the length byte, the name, then two padding bytes.
     */
    public MQAsyncMessageOptions(final ByteBuf buffer) {
        final var pmsgToken = new byte[16];
        
        version = buffer.readInt();
        handle = buffer.readInt();
        msgIndex = buffer.readInt();
        glbMsgIdx = buffer.readInt();
        segLength = buffer.readInt();
        segmIndex = buffer.readShort();
        seleIndex = buffer.readShort();
        reasonCod = buffer.readInt();
        totMsgLen = buffer.readInt();
        actMsgLen = buffer.readInt();
        buffer.readBytes(pmsgToken);
        msgToken = pmsgToken;
        status = buffer.readShort();
        resolQNLn = buffer.readByte();
        resolQNme = buffer.readCharSequence(resolQNLn, CharsetUtil.UTF_8).toString();
        // The two padding bytes on the wire are skipped rather than kept, so padding is always two
        // zero bytes whatever was read.
        buffer.skipBytes(2);
        padding = new byte[2];
    }
    
    /**
     * Instantiates a new Mq async message options.
     *
     * @param responseQ the response q
     */
    public MQAsyncMessageOptions(final String responseQ) {
        version = 1;
        handle = 6;
        msgIndex = 1;
        glbMsgIdx = 1;
        segLength = 2505;
        segmIndex = 0;
        seleIndex = 1;
        reasonCod = 0;
        totMsgLen = 2505;
        actMsgLen = 2505;
        msgToken = new byte[16];
        status = 1;
        // The length counts one more character than the queue name, and padEnd fills it with a
        // space; for "QUEUE" the length byte is 6 and the name is "QUEUE " with a trailing space,
        // so encode emits 57 + 6 = 63 bytes.
        resolQNLn = (byte) (responseQ.length() + 1);
        resolQNme = Strings.padEnd(responseQ, resolQNLn, ' ');
        padding = new byte[2];
    }
    
    @Override
    public void encode(final ByteBuf buffer) {
        buffer.writeInt(version);
        buffer.writeInt(handle);
        buffer.writeInt(msgIndex);
        buffer.writeInt(glbMsgIdx);
        buffer.writeInt(segLength);
        buffer.writeShort(segmIndex);
        buffer.writeShort(seleIndex);
        buffer.writeInt(reasonCod);
        buffer.writeInt(totMsgLen);
        buffer.writeInt(actMsgLen);
        buffer.writeBytes(msgToken);
        buffer.writeShort(status);
        buffer.writeByte(resolQNLn);
        // The name is written with no padding or cut of its own, so its UTF-8 byte count must
        // equal resolQNLn for a reader of this block to find the padding and the descriptor that
        // follows it.
        buffer.writeCharSequence(resolQNme, CharsetUtil.UTF_8);
        buffer.writeBytes(padding);
        
    }
}

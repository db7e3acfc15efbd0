/*
 * Splits inbound bytes into frames with Netty's length-field decoder, but reads the length field
 * as decimal text in the given charset rather than as a binary integer. Offset, adjustment and
 * stripping work as in the parent class.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class StringLengthFieldBasedFrameDecoder extends LengthFieldBasedFrameDecoder {

    private final Charset charset;

    public StringLengthFieldBasedFrameDecoder(final int maxFrameLength,
                                              final int lengthFieldOffset, final int lengthFieldLength,
                                              final int lengthAdjustment, final int initialBytesToStrip,
                                              final Charset charset) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
        this.charset = charset;
    }

    @Override
    protected long getUnadjustedFrameLength(final ByteBuf buf, final int offset, final int length, final ByteOrder order) {
        // The slice shares the buffer without moving its reader index, and the byte order argument
        // goes unused. A four-byte field holding the text "0123" gives a frame length of 123,
        // while non-digit text makes parseLong throw NumberFormatException.
        return Long.parseLong(buf.slice(offset, length).toString(charset));
    }
}

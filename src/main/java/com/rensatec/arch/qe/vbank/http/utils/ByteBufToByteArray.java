/*
 * Copies a buffer's readable bytes into a new array without moving its reader index.
 */
package com.rensatec.arch.qe.vbank.http.utils;

import io.netty.buffer.ByteBuf;

public class ByteBufToByteArray {

    private ByteBufToByteArray() {
    }

    public static byte[] convert(ByteBuf content) {
        byte[] result = new byte[content.readableBytes()];
        content.getBytes(content.readerIndex(), result);
        return result;
    }

}

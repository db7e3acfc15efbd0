package com.rensatec.arch.qe.vbank.http.utils;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;

import java.nio.charset.StandardCharsets;

public class ReplaceContentHttpResponse {

    private ReplaceContentHttpResponse() {
    }

    public static FullHttpResponse requestReplaceContent(FullHttpResponse response, String content) {
        overwriteContent(response, content);
        // As we have inserted new data in the response we need to reset
        // the Content-Length header with the new amount before sending
        // it to the client.
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        return response;
    }

    private static void overwriteContent(FullHttpResponse fullResponse, String modifiedData) {
        ByteBuf buf = fullResponse.content();

        // Length is counted in UTF-8 bytes, so "héllo" is 6 bytes and Content-Length becomes 6,
        // not 5.
        byte[] modifiedBytes = modifiedData.getBytes(StandardCharsets.UTF_8);

        // Writing restarts at the marked writer index, which is 0 unless marked. Capacity is
        // trimmed to the new length so no old trailing bytes remain.
        buf.resetWriterIndex();
        buf.capacity(modifiedBytes.length);
        buf.ensureWritable(modifiedBytes.length, true);

        buf.writeBytes(modifiedBytes);
    }

}

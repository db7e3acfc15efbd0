/*
 * Answers a channel with a bodiless HTTP/1.1 404 Not Found and then closes the connection.
 */
package com.rensatec.arch.qe.vbank.http.response.provider;

import com.rensatec.arch.qe.vbank.response.provider.DefaultProtocolResponseProvider;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

public class DefaultHttpResponseProvider implements DefaultProtocolResponseProvider{

    @Override
    public void handle(ChannelHandlerContext ctx) {
        // DefaultHttpResponse has no content part, so no body or Content-Length is written here.
        ctx.writeAndFlush(new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
        ctx.close();
    }

}

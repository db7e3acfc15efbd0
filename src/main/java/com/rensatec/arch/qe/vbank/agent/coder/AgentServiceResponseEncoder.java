/*
 * Converts each outbound ServiceResponse into a 200 HTTP response with a JSON body, then announces
 * the finished operation to the pipeline as a user event. Raw and data responses get a serialized
 * body, and any other response type gets an empty one.
 */
package com.rensatec.arch.qe.vbank.agent.coder;

import com.rensatec.arch.qe.vbank.channel.events.ServiceOperationResponseEvent;
import com.rensatec.arch.qe.vbank.response.DataServiceResponse;
import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.util.List;

@ChannelHandler.Sharable
public class AgentServiceResponseEncoder extends MessageToMessageEncoder<ServiceResponse> {

    @Override
    protected void encode(final ChannelHandlerContext ctx, final ServiceResponse msg, final List<Object> out) throws Exception {
        final ByteBuf content;
        // Raw bytes are decoded as UTF-8 and then serialized as a JSON string, so raw content abc
        // leaves as the quoted, escaped text "abc", not as the literal bytes. Raw is checked
        // first, so it wins for a type that is both.
        if (msg instanceof RawServiceResponse) {
            content = ctx.alloc().buffer();
            final String string = new String(((RawServiceResponse) msg).raw(), CharsetUtil.UTF_8);
            JsonStream.serialize(string, new ByteBufOutputStream(content));
        } else if (msg instanceof DataServiceResponse) {
            content = ctx.alloc().buffer();
            JsonStream.serialize(((DataServiceResponse) msg).output(), new ByteBufOutputStream(content));
        } else {
            // The shared empty buffer yields Content-Length 0 without allocating.
            content = Unpooled.EMPTY_BUFFER;
        }
        final FullHttpResponse response = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1,
            HttpResponseStatus.OK,
            content
        );
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        // The event scheduled below carries the operation request, the response and a null Any as
        // protocol data. It is fired from the pipeline head, so every inbound handler sees it.
        out.add(response);
        // The base encoder writes the response with the caller's promise once encode returns; the
        // pipeline is notified after that
        ctx.executor().execute(() -> ctx.pipeline().fireUserEventTriggered(
            new ServiceOperationResponseEvent(msg.request().operationRequest(), msg, Any.wrapNull())
        ));
    }
}

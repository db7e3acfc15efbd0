/*
 * Turns each aggregated HTTP request from an agent into one of two things: a start event plus an
 * id reply, or an AgentServiceRequest passed down the pipeline. The JSON body is parsed once with
 * jsoniter. The fields class, method, id and args feed the helpers that build the operation and
 * the request.
 */
package com.rensatec.arch.qe.vbank.agent.coder;

import com.rensatec.arch.qe.vbank.agent.request.AgentOperationRequest;
import com.rensatec.arch.qe.vbank.agent.request.AgentServiceRequest;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStartRequestEvent;
import com.rensatec.arch.qe.vbank.request.DefaultRequestId;
import com.rensatec.arch.qe.vbank.request.LiteralRequestId;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.RequestId;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.time.Instant;

/**
 * Decodes JSON agent messages: a "start" message opens a new request and answers with its id,
 * a "request" message is forwarded as an {@link AgentServiceRequest}.
 */
@ChannelHandler.Sharable
public final class AgentServiceRequestDecoder extends SimpleChannelInboundHandler<FullHttpRequest> {

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final FullHttpRequest msg) throws Exception {
        // The body is copied into a byte array first, because the base class releases msg once
        // this method returns.
        final Any message = read(msg.content());
        // A missing key yields ValueType.INVALID. Start is tested first, so a message with both
        // start and request counts as a start, and one with neither is dropped without any reply.
        if (message.get("start").valueType() != ValueType.INVALID) {
            // The long text is generated once and fixed as a literal id, so the event and the
            // reply carry the same value.
            final RequestId id = new LiteralRequestId(new DefaultRequestId().asLongText());
            ctx.fireUserEventTriggered(new ServiceStartRequestEvent(id, operation(message)));
            // A write from this context skips handlers after it, including the response encoder,
            // so the reply goes straight to the HTTP codec with the bare id text as its body.
            ctx.writeAndFlush(response(ctx, id));
        } else if (message.get("request").valueType() != ValueType.INVALID) {
            final OperationRequest operation = operation(message);
            // The agent supplies its own id string. The timestamp is taken at decode time, and
            // args pass on unparsed as a jsoniter Any.
            final AgentServiceRequest request = new AgentServiceRequest(
                    message.get("id").toString(),
                    Instant.now(),
                    operation,
                    data(message)
            );
            ctx.fireChannelRead(request);
        }
    }

    private Any data(final Any message) {
        return message.get("args");
    }

    private FullHttpResponse response(final ChannelHandlerContext ctx, final RequestId id) {
        final ByteBuf content = ctx.alloc().buffer();
        content.writeCharSequence(id.asLongText(), CharsetUtil.UTF_8);
        final FullHttpResponse response = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1,
            HttpResponseStatus.OK,
            content
        );
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        return response;
    }

    private OperationRequest operation(final Any message) {
        return new AgentOperationRequest(message.get("class").toString(), message.get("method").toString());
    }

    private Any read(final ByteBuf content) {
        final byte[] data = new byte[content.readableBytes()];
        content.readBytes(data);
        return JsonIterator.deserialize(data);
    }
}

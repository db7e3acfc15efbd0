/*
 * Outbound handler that builds a full HTTP/1.1 response from a ServiceResponse and passes every
 * other write through as it is. The body is the raw bytes, or the data output's text as UTF-8, or
 * empty. Status and headers come from the response's protocol data through the http encoder's
 * static helpers. When the write completes, a ServiceOperationResponseEvent carrying the
 * operation, the response and the built response's protocol data is fired from the pipeline head,
 * so every inbound handler can see it.
 */
package com.rensatec.arch.qe.vbank.soap.coder;

import static com.rensatec.arch.qe.vbank.http.coder.HttpServiceResponseEncoder.headers;
import static com.rensatec.arch.qe.vbank.http.coder.HttpServiceResponseEncoder.protocolData;
import static com.rensatec.arch.qe.vbank.http.coder.HttpServiceResponseEncoder.status;

import com.rensatec.arch.qe.vbank.channel.events.ServiceOperationResponseEvent;
import com.rensatec.arch.qe.vbank.response.DataServiceResponse;
import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

/**
 * Writes a stub's answer as the HTTP response: status and headers from the protocol data, the
 * body as the stub gives it (a SOAP envelope as text), text/xml unless the headers name a type.
 * Anything else (a forwarded real answer) passes unchanged.
 */
@ChannelHandler.Sharable
public class SoapServiceResponseEncoder extends ChannelOutboundHandlerAdapter {

    private static final String TEXT_XML = "text/xml; charset=utf-8";

    @Override
    public void write(final ChannelHandlerContext ctx, final Object obj, final ChannelPromise promise) throws Exception {
        if (obj instanceof ServiceResponse) {
            final ServiceResponse msg = (ServiceResponse) obj;
            final ByteBuf content;
            if (msg instanceof RawServiceResponse) {
                // wrappedBuffer uses the array as it is instead of copying it.
                content = Unpooled.wrappedBuffer(((RawServiceResponse) msg).raw());
            } else if (msg instanceof DataServiceResponse) {
                // The output's toString is the envelope text, encoded as UTF-8 bytes.
                content = Unpooled.copiedBuffer(((DataServiceResponse) msg).output().toString(), CharsetUtil.UTF_8);
            } else {
                content = Unpooled.EMPTY_BUFFER;
            }
            final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status(msg.protocolData().get("status")), content);
            response.headers().setAll(headers(msg.protocolData().get("headers")));
            // Stub headers win; text/xml with charset utf-8 is only the default.
            if (!response.headers().contains(HttpHeaderNames.CONTENT_TYPE)) {
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, TEXT_XML);
            }
            // Always set from the final buffer, replacing any Content-Length that setAll copied
            // from the stub's headers, so the length matches the bytes written: 5 for a body of
            // "<a/>x", for instance.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());
            // The event fires once the write completes, whether it succeeded or failed.
            ctx.write(response, promise).addListener(f -> ctx.pipeline().fireUserEventTriggered(
                    new ServiceOperationResponseEvent(msg.request().operationRequest(), msg, protocolData(response))));
        } else {
            ctx.write(obj, promise);
        }
    }

}

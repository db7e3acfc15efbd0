/*
 * Turns each aggregated backend HTTP response into a service response tied to the request stored
 * on the channel. A body declared as JSON is parsed into a jsoniter value and kept in that form;
 * any other body, or JSON that fails to parse, is kept as raw bytes. Status and headers travel
 * along as protocol data in every case.
 */
package com.rensatec.arch.qe.vbank.http.proxy;

import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.vavr.control.Try;

import java.util.List;
import java.util.Map;

@ChannelHandler.Sharable
public class HttpServiceResponseDecoder extends MessageToMessageDecoder<FullHttpResponse> {
    private static final String JSON = "application/json";
    private final InternalLogger log = InternalLoggerFactory.getInstance(this.getClass());

    @Override
    protected void decode(ChannelHandlerContext ctx, FullHttpResponse msg, List<Object> out) throws Exception {
        ServiceRequest<?> request = ctx.channel().attr(ProxyBackendHandler.REQ_ATT).get();
        byte[] rawBody = raw(msg);
        // This is a substring check, so "application/json; charset=utf-8" also counts as JSON.
        if (msg.headers().contains(HttpHeaderNames.CONTENT_TYPE) &&
                msg.headers().get(HttpHeaderNames.CONTENT_TYPE).contains(JSON)
        ) {
            Try<Any> jsonBody = Try.of(
                    () -> JsonIterator.deserialize(rawBody)
            );

            if (jsonBody.isSuccess()) {
                out.add(
                        new AnyHttpServiceResponse(request, protocolData(msg), jsonBody.get(), msg).retain()
                );
            } else {
                log.warn("Server response was reported to be a JSON but could not be parsed. Treating it as RAW");
                out.add(
                        new HttpServiceResponse(request, protocolData(msg), rawBody, msg).retain()
                );
            }
        } else {
            // MessageToMessageDecoder releases its input once decode returns;
            // HttpServiceResponse.retain adds a reference to msg first, so the response stays
            // usable through the wrapper.
            out.add(
                    new HttpServiceResponse(request, protocolData(msg), rawBody, msg).retain()
            );
        }
    }

    /**
     * Status is stored in its text form, for example "200 OK", next to a map of headers.
     */
    private Any protocolData(FullHttpResponse msg) {
        return Any.wrap(
                ImmutableMap.builder()
                .put("status", msg.status().toString())
                .put("headers", headers(msg.headers())).build()
        );
    }

    /**
     * Keeps only the first value seen for each header name, so a second Set-Cookie, for example,
     * is dropped.
     */
    private Any headers(HttpHeaders headers) {
        Map<String, String> headerMaps = Maps.newHashMap();
        for(Map.Entry<String, String> header: headers) {
            if (headerMaps.containsKey(header.getKey())) {
                continue;
            } else {
                headerMaps.put(header.getKey(), header.getValue());
            }
        }
        return Any.wrap(headerMaps);
    }

    private byte[] raw(FullHttpResponse msg) {
        // Copies the readable bytes and then restores the reader index, so the content can still
        // be read in full further down the pipeline.
        byte[] data = new byte[msg.content().readableBytes()];
        msg.content().markReaderIndex();
        msg.content().readBytes(data);
        msg.content().resetReaderIndex();
        return data;
    }


}

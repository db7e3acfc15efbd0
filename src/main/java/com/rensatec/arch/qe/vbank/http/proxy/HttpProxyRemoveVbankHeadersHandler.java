/*
 * Strips every header whose lower-cased name starts with x-vbank- from outbound requests, so
 * X-VBank-Session is removed, and forwards the same request object.
 */
package com.rensatec.arch.qe.vbank.http.proxy;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

@ChannelHandler.Sharable
public class HttpProxyRemoveVbankHeadersHandler extends MessageToMessageEncoder<HttpRequest> {
	@Override
	protected void encode(ChannelHandlerContext ctx, HttpRequest msg, List<Object> out) throws Exception {
		StreamSupport.stream(msg.headers().spliterator(), false)
				.filter(e -> e.getKey().toLowerCase().matches("^x-vbank-.*")).map(this::getKey)
				.forEach(h -> msg.headers().remove(h));
		// MessageToMessageEncoder releases its input after encode and the same object is emitted
		// here, so it is retained first to stay alive for the next handler.
		out.add(ReferenceCountUtil.retain(msg));
	}

	private String getKey(Map.Entry<String, String> entry) {
		return entry.getKey();
	}
}

package com.rensatec.arch.qe.vbank.cics.proxy;

import com.rensatec.arch.qe.vbank.cics.domain.CICSOutputSHeader;
import com.rensatec.arch.qe.vbank.cics.domain.CICSResponse;
import com.rensatec.arch.qe.vbank.cics.domain.PS10OutputHeader;
import com.rensatec.arch.qe.vbank.cics.domain.PS9OutputHeader;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.any.Any;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 * Decode a host messaging response into a service response bound to the
 * service request stored in the channel.
 *
 */
@ChannelHandler.Sharable
public class CICSServiceResponseDecoder extends MessageToMessageDecoder<CICSResponse> {

	@Override
	protected void decode(final ChannelHandlerContext ctx, final CICSResponse msg, final List<Object> out) throws Exception {
		// Read from the channel attribute ProxyBackendHandler.REQ_ATT; null if it was never set.
		final ServiceRequest<?> request = ctx.channel().attr(ProxyBackendHandler.REQ_ATT).get();
		// MessageToMessageDecoder releases msg after decode, so retain() keeps the response alive
		// for the wrapper passed downstream.
		out.add(new CICSServiceResponse(request, protocolData(msg.header()), this.raw(msg), msg).retain());
	}

	/**
	 * The reply header's values under the names CICSServiceResponseEncoder reads back, so that a
	 * recorded reply replays with the same header.
	 */
	private Any protocolData(CICSOutputSHeader header) {
		if (header instanceof PS9OutputHeader) {
			final PS9OutputHeader ps9 = (PS9OutputHeader) header;
			return Any.wrap(ImmutableMap.of("responseType", ps9.responseType().name(), "processControl", ps9.processControl().name()));
		}
		return Any.wrap(ImmutableMap.of("responseType", ((PS10OutputHeader) header).responseType().name()));
	}

	/**
	 * Get raw data stored in response.
	 *
	 * @param msg host messaging response
	 * @return the raw data stored in the response
	 */
	private byte[] raw(CICSResponse msg) {
		// Copies all readable bytes; empty content gives an empty array.
		byte[] data = new byte[msg.content().readableBytes()];
		// Mark and reset leave the reader index unchanged, so the content stays readable for later
		// handlers.
		msg.content().markReaderIndex();
		msg.content().readBytes(data);
		msg.content().resetReaderIndex();
		return data;
	}
}

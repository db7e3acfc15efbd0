/*
 * Installs the CICS codec chain on each proxy client channel: a client-mode length-field frame
 * decoder, the socket request encoder, the socket response decoder and the service response
 * decoder. The same three injected handler instances are added to every channel this initializer
 * sets up.
 */
package com.rensatec.arch.qe.vbank.cics.proxy;

import com.rensatec.arch.qe.vbank.cics.coder.CICSSocketRequestEncoder;
import com.rensatec.arch.qe.vbank.cics.coder.CICSSocketResponseDecoder;
import com.rensatec.arch.qe.vbank.cics.coder.InitCICSLengthFieldBasedFrameDecoder;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;

import io.netty.channel.Channel;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

/**
 * Initialize proxy client channels with the CICS encoders and decoders.
 *
 */
@RequiredArgsConstructor(onConstructor_ = @Inject)
public class CICSProxyChannelInitializer implements ProxyChannelInitializer {

	/**
	 * Server response decoder.
	 */
	private final CICSServiceResponseDecoder cicsServiceResponseDecoder;
	/**
	 * Decoder client channel response.
	 */
	private final CICSSocketResponseDecoder cicsSocketResponseDecoder;
	/**
	 * Encoder client channel request.
	 */
	private final CICSSocketRequestEncoder cicsSocketRequestEncoder;

	@Override
	public void init(final Channel channel) {
		// Frame splitting comes first so that the inbound handlers after it receive whole
		// messages. Inbound data then passes the socket response decoder and the service response
		// decoder in the order they are added.
		channel.pipeline()
				.addLast(new InitCICSLengthFieldBasedFrameDecoder(InitCICSLengthFieldBasedFrameDecoder.Type.CLIENT));
		channel.pipeline().addLast(this.cicsSocketRequestEncoder);
		channel.pipeline().addLast(this.cicsSocketResponseDecoder);
		// Added last because it consumes the CICSResponse messages produced by the earlier
		// handlers.
		channel.pipeline().addLast(this.cicsServiceResponseDecoder);

	}
}

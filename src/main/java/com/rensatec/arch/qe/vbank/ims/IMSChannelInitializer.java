/*
 * Builds the server-side Netty pipeline for an IMS connection. In order it adds a length-prefixed
 * frame decoder, three outbound encoders, the request decoder, a request handler bound to the
 * contracts, and the service-response encoder. The encoders and decoders are injected and shared
 * across channels, while the frame decoder and IMSRequestHandler are created per channel. The
 * parent receives the session and service-request handlers and calls initChannel with the
 * namespace and backend.
 */
package com.rensatec.arch.qe.vbank.ims;

import com.rensatec.arch.qe.vbank.VBankConfig;
import com.rensatec.arch.qe.vbank.channel.DecodeSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.InjectSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.ServiceRequestHandler;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.contract.Contracts;
import com.rensatec.arch.qe.vbank.ims.coder.IMSCompleteStatusMesssageResponseEncoder;
import com.rensatec.arch.qe.vbank.ims.coder.IMSRequestDecoder;
import com.rensatec.arch.qe.vbank.ims.coder.IMSRequestHandler;
import com.rensatec.arch.qe.vbank.ims.coder.IMSRequestStatusMessageResponseEncoder;
import com.rensatec.arch.qe.vbank.ims.coder.IMSResponseDataEncoder;
import com.rensatec.arch.qe.vbank.ims.coder.IMSServiceResponseEncoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import javax.inject.Inject;

public class IMSChannelInitializer extends VBankChannelInitializer{

	private final IMSRequestDecoder imsRequestDecoder;
	private final Contracts contracts;
	private final IMSServiceResponseEncoder imsServiceResponseEncoder;
	private final IMSRequestStatusMessageResponseEncoder imsRSMEncoder;
	private final IMSCompleteStatusMesssageResponseEncoder imsCSMEncoder;
	private final IMSResponseDataEncoder imsResponseEncoder;

	@Inject
	public IMSChannelInitializer(VBankConfig config, IMSRequestDecoder imsRequestDecoder,
			IMSResponseDataEncoder imsResponseEncoder, ServiceRequestHandler serviceRequestHandler,
			DecodeSessionDataHandler decodeSessionDataHandler, InjectSessionDataHandler injectSessionDataHandler,
			IMSServiceResponseEncoder imsServiceResponseEncoder,
			IMSCompleteStatusMesssageResponseEncoder imsCSMEncoder,
			IMSRequestStatusMessageResponseEncoder imsRSMEncoder,
			Contracts contracts) {
		super(config, serviceRequestHandler, decodeSessionDataHandler, injectSessionDataHandler);
		this.imsRSMEncoder = imsRSMEncoder;
		this.imsCSMEncoder = imsCSMEncoder;
		this.imsResponseEncoder = imsResponseEncoder;
		this.imsRequestDecoder = imsRequestDecoder;
		this.contracts = contracts;
		this.imsServiceResponseEncoder = imsServiceResponseEncoder;
	}

	@Override
	protected void initChannel(String namespace, String backend, SocketChannel ch, ChannelHandlerContext ctx) {
		ChannelPipeline pipeline = ch.pipeline();

		// Frames start with a 4-byte length at offset 0 that counts its own 4 bytes, hence the -4
		// adjustment; stripping 4 drops the prefix. For example, a prefix of 12 yields an 8-byte
		// payload. Frames over 100,000 bytes fail with TooLongFrameException.
		pipeline.addLast(new LengthFieldBasedFrameDecoder(100_000, 0, 4, -4, 4));

		// Writes started from the channel's tail reach outbound handlers from last to first:
		// imsServiceResponseEncoder, then imsResponseEncoder, imsCSMEncoder and imsRSMEncoder.
		pipeline.addLast(imsRSMEncoder);
		pipeline.addLast(imsCSMEncoder);
		pipeline.addLast(imsResponseEncoder);

		// The name lets other code look up or replace this decoder as "ims-request-decoder".
		pipeline.addLast("ims-request-decoder", imsRequestDecoder);
		// Created per channel, unlike the injected handlers around it.
		pipeline.addLast(new IMSRequestHandler(contracts));
		pipeline.addLast(imsServiceResponseEncoder);
	}	
}

/*
 * Installs the IMS codec on each backend channel. Outbound requests pass through the single
 * encoder instance, which is shared by all channels. Inbound bytes are cut into length-prefixed
 * frames, decoded into IMS responses, and then turned into service responses with access to the
 * contracts. The frame decoder and service response decoder are created per channel. The order
 * matters because each inbound handler consumes the previous handler's output.
 */
package com.rensatec.arch.qe.vbank.ims.proxy;

import com.rensatec.arch.qe.vbank.contract.Contracts;
import com.rensatec.arch.qe.vbank.ims.coder.IMSResponseDecoder;
import com.rensatec.arch.qe.vbank.ims.coder.IMSUserWrittenRequestEncoder;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;

import io.netty.channel.Channel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor=@__(@Inject))
public class IMSProxyChannelInitializer implements ProxyChannelInitializer{
	
	private final IMSUserWrittenRequestEncoder imsRequestEncoder;
	private final IMSResponseDecoder imsResponseDecoder;
	private final Contracts contracts;
	
	@Override
	public void init(Channel channel) {
		channel.pipeline().addLast(imsRequestEncoder);
		// The 4-byte length at offset 0 counts itself. The -4 adjustment makes the field value the
		// whole frame size, and stripping 4 drops the prefix. A field of 20 yields a 16-byte body,
		// and frames over 10,000,000 bytes are rejected.
		channel.pipeline().addLast(new LengthFieldBasedFrameDecoder(10_000_000, 0, 4,-4,4));
		channel.pipeline().addLast(imsResponseDecoder);
		channel.pipeline().addLast(new IMSServiceResponseDecoder(contracts));
	}

}

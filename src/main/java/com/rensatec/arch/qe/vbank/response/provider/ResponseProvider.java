package com.rensatec.arch.qe.vbank.response.provider;

import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import io.netty.channel.ChannelHandlerContext;

public interface ResponseProvider {

	/**
	 * The boolean result reports the outcome for this protocol, method, path and call id.
	 */
	boolean handle(String protocol, String method, String path, String callId, ChannelHandlerContext ctx, ServiceRequest<?> request);
	
}

package com.rensatec.arch.qe.vbank.response.provider;

import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import io.netty.channel.ChannelHandlerContext;

public interface ResponseProvider {

	/**
	 * True when this provider has handled the request of this namespace, protocol, backend and session.
	 */
	boolean handle(String namespace, String protocol, String backend, String session, ChannelHandlerContext ctx, ServiceRequest<?> request);
	
}

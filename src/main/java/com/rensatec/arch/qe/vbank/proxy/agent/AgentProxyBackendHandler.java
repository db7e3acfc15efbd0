/*
 * Relays one proxied response from an agent's embedded channel to the frontend channel as events,
 * then takes itself out of the pipeline. When added, it stores the request, frontend channel and
 * options under ProxyBackendHandler's attribute keys and fires INIT. Reading a response fires the
 * response and stop events on the frontend and removes this handler, which runs handlerRemoved:
 * FINISH is fired, the frontend attribute is cleared and the embedded channel goes back to the
 * response provider. So each instance serves one response.
 */
package com.rensatec.arch.qe.vbank.proxy.agent;

import com.rensatec.arch.qe.vbank.channel.events.ServiceOperationResponseEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStopRequestEvent;
import com.rensatec.arch.qe.vbank.proxy.BackendProxyOptions;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelEvent;
import com.rensatec.arch.qe.vbank.proxy.provider.ProxyResponseProvider;
import com.rensatec.arch.qe.vbank.proxy.response.ProxyServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class AgentProxyBackendHandler extends SimpleChannelInboundHandler<ProxyServiceResponse<?>> {

	private final EmbeddedChannel agentChannel;
	private final Channel frontendChannel;
	private final ProxyResponseProvider proxyResponseProvider;
	private final ServiceRequest<?> request;
	private final BackendProxyOptions options;
	
	public AgentProxyBackendHandler(ProxyResponseProvider proxyResponseProvider,EmbeddedChannel agentChannel,ServiceRequest<?> request,Channel frontendChannel,BackendProxyOptions options) {
		this.agentChannel=agentChannel;
		this.frontendChannel=frontendChannel;
		this.proxyResponseProvider=proxyResponseProvider;
		this.request=request;
		this.options=options;
	}
	
	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
		ctx.channel().attr(ProxyBackendHandler.REQ_ATT).set(request);
		ctx.channel().attr(ProxyBackendHandler.FRONTEND_CHANNEL).set(frontendChannel);
		ctx.channel().attr(ProxyBackendHandler.TARGET_OPTIONS).set(options);
		// INIT is fired only after the attributes are set, so handlers that react to it can read
		// them.
		ctx.pipeline().fireUserEventTriggered(ProxyChannelEvent.INIT);
	}
	
	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		// FINISH is fired while the frontend attribute is still set, and only then is it cleared.
		ctx.pipeline().fireUserEventTriggered(ProxyChannelEvent.FINISH);
		ctx.channel().attr(ProxyBackendHandler.FRONTEND_CHANNEL).set(null);
		proxyResponseProvider.release(agentChannel);
	}
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ProxyServiceResponse<?> msg) throws Exception {
		frontendChannel.pipeline().fireUserEventTriggered(new ServiceOperationResponseEvent(msg.request().operationRequest(),msg,msg.protocolData()));	 
		// The stop event carries the elapsed milliseconds since the request started; a start at t
		// and a read at t+250 ms gives 250.
		frontendChannel.pipeline().fireUserEventTriggered(new ServiceStopRequestEvent(ChronoUnit.MILLIS.between(request.startInstant(), Instant.now()), "proxy"));
		// Removing the handler runs handlerRemoved, which gives the embedded channel back to the
		// provider.
		agentChannel.pipeline().remove(this);
	}

}

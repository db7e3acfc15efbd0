/*
 * Relays traffic on a backend channel that stays tied to one frontend channel, so that several
 * requests from the same client reuse one backend connection. ensureInit adds the handler at most
 * once per channel; on being added it copies the frontend's context attributes onto the backend
 * channel and fires INIT. Outgoing ServiceRequests are unwrapped to their payload and remembered,
 * and incoming ProxyServiceResponses are written to the frontend on its own event loop, followed
 * by response and stop events. When the backend goes inactive the frontend is closed, and when the
 * handler is removed it fires FINISH, clears the attributes and closes the backend channel.
 */
package com.rensatec.arch.qe.vbank.proxy.provider;

import com.rensatec.arch.netty.context.interceptors.NettyTraceabilityConsts;
import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.channel.events.ServiceOperationResponseEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStopRequestEvent;
import com.rensatec.arch.qe.vbank.proxy.BackendProxyOptions;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelEvent;
import com.rensatec.arch.qe.vbank.proxy.response.ProxyServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.simplyti.service.clients.Address;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class AffinedProxyBackendHandler extends ChannelDuplexHandler {

	/**
	 * Marks a channel that already holds this handler; set by ensureInit right after adding it.
	 */
	private static final AttributeKey<Boolean> INITIALIZED = AttributeKey.valueOf("proxy.affinity.init");

	private final Channel channel;
	private final Channel frontendChannel;
	private final Address target;
	private final BackendProxyOptions options;

	/**
	 * Latest request written through this handler, read later to build the response and stop
	 * events; each new write replaces it.
	 */
	private ServiceRequest<?> request;
	
	/**
	 * Private, so instances come only from ensureInit.
	 */
	private AffinedProxyBackendHandler(Channel channel, Channel frontendChannel, Address target, BackendProxyOptions options) {
		this.channel=channel;
		this.frontendChannel=frontendChannel;
		this.target=target;
		this.options=options;
	}
	
	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
		// The attributes are copied before INIT is fired, so handlers reacting to INIT already see
		// namespace, backend, session and execution id on the backend channel.
		String namespace = frontendChannel.attr(VBankCloud.NAMESPACE_ATT).get();
		String backend = frontendChannel.attr(VBankCloud.BACKEND_ATT).get();
		String session = frontendChannel.attr(VBankCloud.SESSION_ATT).get();
		String executionId = frontendChannel.attr(NettyTraceabilityConsts.EXECUTION_ID_ATTR).get();
		
		ctx.channel().attr(VBankCloud.NAMESPACE_ATT).set(namespace);
		ctx.channel().attr(VBankCloud.BACKEND_ATT).set(backend);
		ctx.channel().attr(VBankCloud.SESSION_ATT).set(session);
		ctx.channel().attr(ProxyBackendHandler.FRONTEND_CHANNEL).set(frontendChannel);
		ctx.channel().attr(ProxyBackendHandler.TARGET_ADDRESS).set(target);
		ctx.channel().attr(ProxyBackendHandler.TARGET_OPTIONS).set(options);
		ctx.channel().attr(NettyTraceabilityConsts.EXECUTION_ID_ATTR).set(executionId);
		
		ctx.pipeline().fireUserEventTriggered(ProxyChannelEvent.INIT);
	}
	
	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		// FINISH is fired before the attributes are cleared, so listeners can still read them.
		ctx.pipeline().fireUserEventTriggered(ProxyChannelEvent.FINISH);
		
		ctx.channel().attr(ProxyBackendHandler.REQ_ATT).set(null);
		ctx.channel().attr(ProxyBackendHandler.FRONTEND_CHANNEL).set(null);
		ctx.channel().attr(ProxyBackendHandler.TARGET_ADDRESS).set(null);
		
		ctx.channel().attr(VBankCloud.NAMESPACE_ATT).set(null);
		ctx.channel().attr(VBankCloud.BACKEND_ATT).set(null);
		ctx.channel().attr(VBankCloud.SESSION_ATT).set(null);
		ctx.channel().attr(ProxyBackendHandler.TARGET_OPTIONS).set(null);
		ctx.channel().attr(NettyTraceabilityConsts.EXECUTION_ID_ATTR).set(null);
		
		channel.close();
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if(msg instanceof ProxyServiceResponse) {
			ProxyServiceResponse<?> resp = (ProxyServiceResponse<?>) msg;
			// Retain adds a reference for the frontend write, which releases it once written. The
			// write runs on the frontend loop, so its listener fires the response and stop events
			// there at once, before a close of the client that got the answer is handled.
			Object response = ReferenceCountUtil.retain(resp.response());
			frontendChannel.eventLoop().execute(()->frontendChannel.writeAndFlush(response)
				.addListener(f->{
					// The listener runs when the write completes, whether it succeeded or failed,
					// so both events are fired either way.
					frontendChannel.pipeline().fireUserEventTriggered(
							new ServiceOperationResponseEvent(request.operationRequest(), resp, resp.protocolData()));
					frontendChannel.pipeline().fireUserEventTriggered(
							new ServiceStopRequestEvent(ChronoUnit.MILLIS.between(request.startInstant(), Instant.now()),request.operationRequest(),"proxy"));
				}));
		} else {
			// Anything other than a proxy response passes on unchanged.
			ctx.fireChannelRead(msg);
		}
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		if(msg instanceof ServiceRequest) {
			// Kept both in the field and in REQ_ATT; only the inner payload goes downstream,
			// completing the caller's promise.
			request=(ServiceRequest<?>)msg;
			ctx.channel().attr(ProxyBackendHandler.REQ_ATT).set(request);
			ctx.write(request.request(), promise);
		} else {
			ctx.write(msg,promise);
		}
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// The stop event is queued on the frontend loop before the close is issued, so its
		// handlers run before the frontend is closed.
		frontendChannel.eventLoop().submit(()->frontendChannel.pipeline().fireUserEventTriggered(
				new ServiceStopRequestEvent(ChronoUnit.MILLIS.between(request.startInstant(), Instant.now()),request.operationRequest(),"proxy")));
		frontendChannel.close();
	}

	// Adds the handler only once per affined backend channel
	public static void ensureInit(Channel channel, Channel frontChannel, Address address, BackendProxyOptions options) {
		// A missing attribute counts as not initialized; a later call with another frontend
		// channel changes nothing, and the first handler keeps its frontend.
		Boolean initialized = channel.attr(INITIALIZED).get();
		if(Boolean.TRUE.equals(initialized)) {
			return;
		}
		channel.pipeline().addLast(new AffinedProxyBackendHandler(channel,frontChannel,address,options));
		channel.attr(INITIALIZED).set(true);
	}

}

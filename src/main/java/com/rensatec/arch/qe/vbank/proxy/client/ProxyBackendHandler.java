/*
 * Hands one proxied response from a backend client channel to the frontend channel. When added, it
 * copies the frontend's namespace, backend, session and execution id onto the backend channel,
 * adds the request, frontend channel, target address and options, and fires INIT. channelRead0
 * either writes the response to the frontend or only fires the response and stop events, then
 * removes this handler. Removal fires FINISH, clears every attribute it set and releases the
 * client channel. If the backend goes inactive first, the frontend gets a stop event and is
 * closed.
 */
package com.rensatec.arch.qe.vbank.proxy.client;

import com.rensatec.arch.netty.context.interceptors.NettyTraceabilityConsts;
import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.channel.events.ServiceOperationResponseEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStopRequestEvent;
import com.rensatec.arch.qe.vbank.proxy.BackendProxyOptions;
import com.rensatec.arch.qe.vbank.proxy.response.ProxyServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.simplyti.service.clients.Address;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class ProxyBackendHandler extends SimpleChannelInboundHandler<ProxyServiceResponse<?>> {

	/**
	 * These keys are also used by AgentProxyBackendHandler, so backend handlers can read the same
	 * attributes for either kind of channel.
	 */
	public static final AttributeKey<ServiceRequest<?>> REQ_ATT = AttributeKey.valueOf("proxy.request");
	public static final AttributeKey<Channel> FRONTEND_CHANNEL = AttributeKey.valueOf("proxy.frontendChannel");;
	public static final AttributeKey<Address> TARGET_ADDRESS = AttributeKey.valueOf("proxy.address");
	public static final AttributeKey<BackendProxyOptions> TARGET_OPTIONS = AttributeKey.valueOf("proxy.options");
	
	private final ProxyClientChannel channel;
	private final Channel frontendChannel;
	private final ServiceRequest<?> request;
	private final Address target;
	private final BackendProxyOptions options;
	
	public ProxyBackendHandler(ProxyClientChannel channel,ServiceRequest<?> request,Channel frontendChannel,Address target,BackendProxyOptions options) {
		this.channel=channel;
		this.frontendChannel=frontendChannel;
		this.request=request;
		this.target=target;
		this.options=options;
	}
	
	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
		// Values read from the frontend are copied to the backend channel, so backend handlers see
		// the same namespace, backend, session and execution id.
		String namespace = frontendChannel.attr(VBankCloud.NAMESPACE_ATT).get();
		String backend = frontendChannel.attr(VBankCloud.BACKEND_ATT).get();
		String session = frontendChannel.attr(VBankCloud.SESSION_ATT).get();
		String executionId = frontendChannel.attr(NettyTraceabilityConsts.EXECUTION_ID_ATTR).get();
		ctx.channel().attr(VBankCloud.NAMESPACE_ATT).set(namespace);
		ctx.channel().attr(VBankCloud.BACKEND_ATT).set(backend);
		ctx.channel().attr(VBankCloud.SESSION_ATT).set(session);
		ctx.channel().attr(REQ_ATT).set(request);
		ctx.channel().attr(FRONTEND_CHANNEL).set(frontendChannel);
		ctx.channel().attr(TARGET_ADDRESS).set(target);
		ctx.channel().attr(TARGET_OPTIONS).set(options);
		ctx.channel().attr(NettyTraceabilityConsts.EXECUTION_ID_ATTR).set(executionId);
		// INIT is fired only after all attributes are set, so handlers that react to it can read
		// them.
		ctx.pipeline().fireUserEventTriggered(ProxyChannelEvent.INIT);
	}
	
	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
		ctx.pipeline().fireUserEventTriggered(ProxyChannelEvent.FINISH);
		// Every attribute set in handlerAdded is cleared, so the channel keeps no values from this
		// request after it is released.
		ctx.channel().attr(REQ_ATT).set(null);
		ctx.channel().attr(FRONTEND_CHANNEL).set(null);
		ctx.channel().attr(TARGET_ADDRESS).set(null);
		ctx.channel().attr(VBankCloud.NAMESPACE_ATT).set(null);
		ctx.channel().attr(VBankCloud.BACKEND_ATT).set(null);
		ctx.channel().attr(VBankCloud.SESSION_ATT).set(null);
		ctx.channel().attr(TARGET_OPTIONS).set(null);
		ctx.channel().attr(NettyTraceabilityConsts.EXECUTION_ID_ATTR).set(null);
		
		// Release comes last, after FINISH and the clearing of the attributes.
		channel.release();
	}
		
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ProxyServiceResponse<?> msg) throws Exception {
		// The response is retained because the write releases its own reference once it is sent.
		// The write runs on the frontend loop, so its listener fires the response and stop events
		// there at once, before the client's next request on that connection is read.
		if(msg.sendResponse()) {
			Object response = ReferenceCountUtil.retain(msg.response());
			frontendChannel.eventLoop().execute(()->frontendChannel.writeAndFlush(response)
				.addListener(f->{
					frontendChannel.pipeline().fireUserEventTriggered(new ServiceOperationResponseEvent(msg.request().operationRequest(),msg,msg.protocolData()));
					frontendChannel.pipeline().fireUserEventTriggered(new ServiceStopRequestEvent(ChronoUnit.MILLIS.between(request.startInstant(), Instant.now()), request.operationRequest(), "proxy"));
				}));
		} else {
			// Nothing is written to the frontend here; the events still record the response and
			// its elapsed milliseconds.
			frontendChannel.pipeline().fireUserEventTriggered(new ServiceOperationResponseEvent(msg.request().operationRequest(),msg,msg.protocolData()));
			frontendChannel.pipeline().fireUserEventTriggered(new ServiceStopRequestEvent(ChronoUnit.MILLIS.between(request.startInstant(), Instant.now()), request.operationRequest(), "proxy"));
		}
		// Removing the handler runs handlerRemoved, which clears the attributes and releases the
		// channel, so each instance serves one response.
		channel.pipeline().remove(this);
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {   
		// The stop event is fired from a task on the frontend's event loop, so it runs on the
		// thread that handles the frontend pipeline.
		frontendChannel.eventLoop().submit(()->frontendChannel.pipeline().fireUserEventTriggered(new ServiceStopRequestEvent(ChronoUnit.MILLIS.between(request.startInstant(), Instant.now()), request.operationRequest(), "proxy")));
		// With the backend gone, no response can come for this request, so the frontend connection
		// is closed.
		frontendChannel.close();
	}
}

/*
 * Decides how a ServiceRequest is proxied, from the backend registered for its namespace and
 * backend name. With no endpoint, agent protocols get a pooled EmbeddedChannel per protocol, and
 * other protocols are declined. Channel-affined protocols reuse the backend channel tied to the
 * frontend, driven by AffinedProxyBackendHandler. Any other protocol gets a channel from its
 * client factory with a ProxyBackendHandler and an optionally adapted request. The payload is
 * retained before any connection attempt, and a failed connection releases it, fires a stop event
 * and closes the frontend.
 */
package com.rensatec.arch.qe.vbank.proxy.provider;

import com.rensatec.arch.qe.vbank.channel.events.ServiceStopRequestEvent;
import com.rensatec.arch.qe.vbank.proxy.BackendProxy;
import com.rensatec.arch.qe.vbank.proxy.BackendProxyOptions;
import com.rensatec.arch.qe.vbank.proxy.Proxies;
import com.rensatec.arch.qe.vbank.proxy.agent.AgentProxyBackendHandler;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyClientChannelFactory;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyClients;
import com.rensatec.arch.qe.vbank.proxy.request.ProxiedRequestAdapter;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.response.provider.ResponseProvider;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.simplyti.service.clients.Endpoint;
import com.simplyti.service.commons.netty.Promises;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Promise;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Queue;

import javax.annotation.Priority;
import javax.inject.Inject;

@Priority(1)
public class ProxyResponseProvider implements ResponseProvider {

	private final InternalLogger log = InternalLoggerFactory.getInstance(ProxyResponseProvider.class);

	/**
	 * Protocol a pooled channel was created for, so release can return it to the right queue.
	 */
	private static final AttributeKey<String> AGENT_PROTOCOL = AttributeKey.valueOf("agentProtocol");

	/**
	 * Pools of agent channels, one per protocol. They are reused by embeddedChannel and returned
	 * through release.
	 */
	private final Map<String,Queue<EmbeddedChannel>> agentChannels = Maps.newConcurrentMap();

	private final ProxyClients clients;
	private final Proxies proxies;
	private final EventLoopGroup eventLoopGroup;
	/**
	 * Per-protocol rewriters applied only on the plain client path.
	 */
	private final Map<String,ProxiedRequestAdapter<? extends ServiceRequest<?>>> adapters;
	
	@Inject
	public ProxyResponseProvider(EventLoopGroup eventLoopGroup, ProxyClients clients, Proxies proxies, Map<String,ProxiedRequestAdapter<? extends ServiceRequest<?>>> adapters) {
		this.eventLoopGroup=eventLoopGroup;
		this.clients=clients;
		this.proxies=proxies;
		this.adapters=adapters;
	}
	
	/**
	 * Returns true when the request is taken over here, false when no endpoint, affined channel or
	 * client fits the protocol.
	 */
	@Override
	public boolean handle(String namespace, String protocol, String backend, String session, ChannelHandlerContext ctx, ServiceRequest<?> msg) {
		BackendProxy bp = proxies.get(namespace, backend);
		Endpoint endpoint = bp==null?null:bp.endpoint();
		// A missing BackendProxy gives null endpoint and options, so an agent channel may be built
		// with null options.
		BackendProxyOptions options = bp==null?null:bp.options();
		if(endpoint==null) {
			if(clients.isAgent(protocol)) {
				EmbeddedChannel channel = embeddedChannel(protocol);
				channel.pipeline().addLast(new AgentProxyBackendHandler(this,channel,msg,ctx.channel(),options));
				return true;
			} else {
				return false;
			}
		} else if(clients.isChannelAffined(protocol)){
			// Affined and agent paths send the request without adapt.
			return sendBySameChannel(protocol,ctx,endpoint,options,msg);
		} else {
			ProxyClientChannelFactory client = clients.get(protocol);
			if(client==null) {
				return false;
			} else {
				sendMessage(client,ctx,endpoint,options,adapt(protocol,bp,msg));
			}
		}
		return true;
	}

	private void sendMessage(ProxyClientChannelFactory client, ChannelHandlerContext ctx, Endpoint endpoint, BackendProxyOptions options, ServiceRequest<?> msg) {
		// Extra reference so the payload outlives the async connect; the write releases one, and
		// handleConnectionError releases it on failure.
		ReferenceCountUtil.retain(msg.request());
		client.channel(endpoint, -1)
			.thenCombine(channel->{
				channel.pipeline().addLast(new ProxyBackendHandler(channel,msg,ctx.channel(),endpoint.address(),options));
				
				// On the channel's own loop the write is direct; otherwise it is scheduled there,
				// and its outcome is copied into a promise returned to thenCombine.
				if(channel.eventLoop().inEventLoop()) {
					return channel.writeAndFlush(msg.request());
				} else {
					Promise<Void> promise = channel.newPromise();
					channel.eventLoop().execute(()->Promises.toPromise(channel.writeAndFlush(msg.request()), promise));		
					return promise;
				}
			})
			.onError(err->handleConnectionError(ctx, msg, err));
	}
	
	private boolean sendBySameChannel(String protocol, ChannelHandlerContext ctx, Endpoint endpoint, BackendProxyOptions options, ServiceRequest<?> msg) {
		ChannelFuture channel = clients.getAffined(protocol,ctx.channel(), endpoint);
		// No affined channel means the request is declined.
		if(channel==null) {
			return false;
		} else {
			ReferenceCountUtil.retain(msg.request());
			// Runs once the connection future completes, at once if it already has.
			channel.addListener(f->{
				if(f.isSuccess()) {
					// The handler must be in the pipeline before the write, because it is what
					// unwraps the ServiceRequest, and before the first read (the channel starts
					// without auto read), because it relays what the backend sends on connect.
					AffinedProxyBackendHandler.ensureInit(channel.channel(),ctx.channel(),endpoint.address(),options);
					// A failed write is raised as an exception on the backend pipeline rather than
					// being lost.
					channel.channel().writeAndFlush(msg).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
					// Reading starts only after the handler and the first write are in place.
					channel.channel().config().setAutoRead(true);
				} else {
					handleConnectionError(ctx,msg,f.cause());
				}
			});
			return true;
		}
	}

	private void handleConnectionError(ChannelHandlerContext ctx, ServiceRequest<?> msg, Throwable cause) {
		log.warn("Cannot connect to remote backend",cause);
		// Gives back the reference retained before connecting, then reports the elapsed time and
		// closes the frontend.
		ReferenceCountUtil.release(msg.request());
		ctx.pipeline().fireUserEventTriggered(new ServiceStopRequestEvent(ChronoUnit.MILLIS.between(msg.startInstant(), Instant.now()),msg.operationRequest(),"proxy"));
		ctx.channel().close();
	}

	private ServiceRequest<?> adapt(String protocol, BackendProxy bp, ServiceRequest<?> msg) {
		// Without an adapter for the protocol the same request object is sent.
		if(adapters.containsKey(protocol)) {
			return adapters.get(protocol).adapt(msg,bp);
		} else {
			return msg;
		}
	}

	private EmbeddedChannel embeddedChannel(String protocol) {
		// A pooled channel of the same protocol is reused as is. Only a new one is registered on
		// an event loop and initialized.
		EmbeddedChannel channel = agentChannels.computeIfAbsent(protocol, p->Queues.newConcurrentLinkedQueue()).poll();
		if(channel==null) {
			channel = new EmbeddedChannel();
			// Registered on an event loop before the protocol initializer adds its handlers.
			eventLoopGroup.next().register(channel);
			clients.initializer(protocol).init(channel);
			channel.attr(AGENT_PROTOCOL).set(protocol);
		} 
		return channel;
	}

	public void release(EmbeddedChannel agentChannel) {
		// Puts the channel at the tail of its protocol's queue so a later embeddedChannel call can
		// reuse it.
		agentChannels.get(agentChannel.attr(AGENT_PROTOCOL).get()).offer(agentChannel);
	}

}

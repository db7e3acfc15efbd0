/*
 * Fallback ResponseProvider whose behaviour is fixed at construction by the configured strategy.
 * "close" closes the channel, "default" passes the request to a per-protocol
 * DefaultProtocolResponseProvider looked up by protocol name, and any other value does nothing.
 * Whichever strategy runs, handle reports the request as handled by returning true.
 */
package com.rensatec.arch.qe.vbank.basic.provider;

import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.response.provider.DefaultProtocolResponseProvider;
import com.rensatec.arch.qe.vbank.response.provider.ResponseProvider;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Priority;
import javax.inject.Inject;

/**
 * This provider decides the default behaviour for a request that cannot be satisfied
 */
@Priority(1000)
public class DefaultResponseProvider implements ResponseProvider {

	private final BiFunction<ChannelHandlerContext, String, Object> handler;
	private final Map<String, DefaultProtocolResponseProvider> protocolProviders;

	@Inject
	public DefaultResponseProvider(DefaultResponseProviderConfig config, Map<String, DefaultProtocolResponseProvider> protocolProviders) {
		this.protocolProviders = protocolProviders;
		// The strategy is compared case-insensitively, so "CLOSE" also selects closing; a null
		// strategy matches neither branch and ends in the no-op.
		if ("close".equalsIgnoreCase(config.strategy())) {
			handler = (ctx, protocol) -> ctx.channel().close();
		} else if ("default".equalsIgnoreCase(config.strategy())) {
			handler = this::defaultProtocolResponse;
		} else {
			handler = (ctx, protocol) -> null;
		}
	}

	@Override
	public boolean handle(String namespace, String protocol, String backend, String session, ChannelHandlerContext ctx, ServiceRequest<?> msg) {
		// The handler's return value is dropped; for "close" it is the channel's close future.
		handler.apply(ctx, protocol);
		return true;
	}

	private Void defaultProtocolResponse(ChannelHandlerContext ctx, String protocol) {
		// A protocol with no registered provider leaves the request unanswered, with no error.
		DefaultProtocolResponseProvider rsProvider = protocolProviders.get(protocol);
		if (rsProvider != null) {
			rsProvider.handle(ctx);
		}
        // The method must return Void so that it fits the BiFunction handler type, and null is the
        // only value Void allows.
        return null;
	}
}

/*
 * Applies the base session-injection rewrite to HttpServiceResponse messages, treating the raw
 * body bytes as one UTF-8 string value rather than a parsed structure.
 */
package com.rensatec.arch.qe.vbank.http.proxy;

import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.rensatec.arch.qe.vbank.sessions.DataLocatorService;
import com.rensatec.arch.qe.vbank.sessions.SessionIdentifierService;
import com.jsoniter.any.Any;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCounted;

import javax.inject.Inject;

/**
 * Sharable: one instance serves every pipeline and holds no per-channel fields.
 */
@ChannelHandler.Sharable
public class HttpProxyHttpServiceResponseInjectSessionHandler extends AbstractInjectSessionHandler<HttpServiceResponse> {

	@Inject
	public HttpProxyHttpServiceResponseInjectSessionHandler(Backends backends, DataLocatorService dataLocatorService,
			SessionIdentifierService sessionIdentifierService) {
		super(backends, dataLocatorService, sessionIdentifierService);	
	}
	
	@Override
	protected ServiceRequest getRequest(HttpServiceResponse serviceResponse) {
		return serviceResponse.request();
	}

	/**
	 * Only HttpServiceResponse is decoded; other messages pass through to later handlers
	 * unchanged.
	 */
	@Override
	public boolean acceptInboundMessage(Object msg) throws Exception {
		return msg instanceof HttpServiceResponse;
	}

	/**
	 * Re-encodes the possibly rewritten text as UTF-8, the same charset getData decoded it with,
	 * and keeps the original FullHttpResponse, whose content the base class has already replaced.
	 */
	@Override
	protected HttpServiceResponse newServiceResponse(HttpServiceResponse serviceResponse, Any modifiedProtocolData,
			Any modifiedData) {
		return new HttpServiceResponse(serviceResponse.request(), modifiedProtocolData, modifiedData.toString().getBytes(CharsetUtil.UTF_8), serviceResponse.response());
	}

	/**
	 * The whole body becomes a single STRING Any, so an embedded-content replacement in the base
	 * class returns the rewritten string directly instead of writing into a path.
	 */
	@Override
	protected Any getData(HttpServiceResponse serviceResponse) {
		return Any.wrap(new String(serviceResponse.raw(), CharsetUtil.UTF_8));
	}

	@Override
	protected FullHttpResponse getFullResponse(HttpServiceResponse serviceResponse) {
		return serviceResponse.response();
	}

	@Override
	protected Any getProtocolData(HttpServiceResponse serviceResponse) {
		return serviceResponse.protocolData();
	}

	@Override
	protected ReferenceCounted retainResponse(HttpServiceResponse response) {
		return response.retain();
	}

	@Override
	protected ServiceResponse getServiceResponse(HttpServiceResponse serviceResponse) {
		return serviceResponse;
	}
	
}

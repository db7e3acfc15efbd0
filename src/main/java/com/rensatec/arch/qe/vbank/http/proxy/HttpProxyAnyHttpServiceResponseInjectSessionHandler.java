/*
 * Applies the base session-injection rewrite to AnyHttpServiceResponse messages, whose body is the
 * already parsed output Any, so locators address paths inside that structure.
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
import io.netty.util.ReferenceCounted;

import javax.inject.Inject;

/**
 * Sharable because one injected instance may be added to many channel pipelines; it holds only
 * final service references.
 */
@ChannelHandler.Sharable
public class HttpProxyAnyHttpServiceResponseInjectSessionHandler extends AbstractInjectSessionHandler<AnyHttpServiceResponse> {

	@Inject
	public HttpProxyAnyHttpServiceResponseInjectSessionHandler(Backends backends,
			DataLocatorService dataLocatorService, SessionIdentifierService sessionIdentifierService) {
		super(backends, dataLocatorService, sessionIdentifierService);
	}

	/**
	 * Only this type is decoded; MessageToMessageDecoder passes any other message to the next
	 * handler unchanged.
	 */
	@Override
	public boolean acceptInboundMessage(Object msg) throws Exception {
		return msg instanceof AnyHttpServiceResponse;
	}

	/**
	 * The new wrapper holds the same FullHttpResponse as the original, whose content the base
	 * class has already rewritten; both wrappers share its reference count, which is why the base
	 * class retains before emitting.
	 */
	@Override
	protected AnyHttpServiceResponse newServiceResponse(AnyHttpServiceResponse serviceResponse,
			Any modifiedProtocolData, Any modifiedData) {
		return new AnyHttpServiceResponse(serviceResponse.request(), modifiedProtocolData, modifiedData, serviceResponse.response());
	}

	@Override
	protected Any getData(AnyHttpServiceResponse serviceResponse) {
		return serviceResponse.output();
	}

	@Override
	protected FullHttpResponse getFullResponse(AnyHttpServiceResponse serviceResponse) {
		return serviceResponse.response();
	}

	@Override
	protected ServiceRequest getRequest(AnyHttpServiceResponse serviceResponse) {
		return serviceResponse.request();
	}

	@Override
	protected Any getProtocolData(AnyHttpServiceResponse serviceResponse) {
		return serviceResponse.protocolData();
	}

	@Override
	protected ServiceResponse getServiceResponse(AnyHttpServiceResponse serviceResponse) {
		return serviceResponse;
	}

	@Override
	protected ReferenceCounted retainResponse(AnyHttpServiceResponse response) {
		return response.retain();
	}
	
}

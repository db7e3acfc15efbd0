/*
 * Declares callbacks for the stages of handling one request, each keyed by namespace, backend,
 * session, the Netty channel and a RequestId: a start with the decoded request, raw ByteBuf spans
 * of request and response, the request with its parsed payload, two response callbacks carrying
 * the ServiceResponse and protocol data, and a stop with a duration and a source string.
 */
package com.rensatec.arch.qe.vbank.hook;

import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.RequestId;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

public interface ServiceRequestHook {

	void startRequest(String namespace,String backend,String session,Channel channel,RequestId requestId,OperationRequest request);

	/**
	 * Receives the raw buffer rather than a decoded request, so the same span hook serves any
	 * protocol.
	 */
	void spanRequest(String namespace,String backend,String session,Channel channel,RequestId requestId,ByteBuf buff);

	void request(String namespace,String backend,String session,Channel channel,RequestId requestId,OperationRequest request,Any data);

	void spanResponse(String namespace,String backend,String session,Channel channel,RequestId requestId,ByteBuf buff);

	void response(String namespace,String backend,String session,Channel channel,RequestId requestId,OperationRequest request, ServiceResponse serviceResponse,Any protocolData);

	void recResponse(String namespace,String backend,String session,Channel channel,RequestId requestId,OperationRequest request, ServiceResponse serviceResponse,Any protocolData);

	void stopRequest(String namespace,String backend,String session,Channel channel,RequestId requestId,long duration,OperationRequest request, String source);

}

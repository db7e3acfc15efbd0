package com.rensatec.arch.qe.vbank.hook;

import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.rensatec.arch.qe.vbank.request.RequestId;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

public interface ServiceRequestHook {

	void startRequest(String namespace,String backend,String protocol,Channel channel,RequestId requestId,OperationRequest request);

	void spanRequest(String namespace,String backend,String protocol,Channel channel,RequestId requestId,ByteBuf buff);

	void request(String namespace,String backend,String protocol,Channel channel,RequestId requestId,OperationRequest request,Any body);

	void spanResponse(String namespace,String backend,String protocol,Channel channel,RequestId requestId,ByteBuf buff);

	void response(String namespace,String backend,String protocol,Channel channel,RequestId requestId,OperationRequest request, ServiceResponse serviceResponse,Any body);

	void recResponse(String namespace,String backend,String protocol,Channel channel,RequestId requestId,OperationRequest request, ServiceResponse serviceResponse,Any body);

	void stopRequest(String namespace,String backend,String protocol,Channel channel,RequestId requestId,long execution,OperationRequest request, String status);

}

/*
 * Turns a backend's FullHttpResponse into an HttpInvokerServiceResponse by Java-deserializing a
 * Spring RemoteInvocationResult from the body. The class loader used for this is chosen by
 * namespace and backend. The namespace, backend and originating ServiceRequest are read from
 * channel attributes, so they must be set on the channel before a response arrives. A successful
 * result's value is written to JSON text by Jackson and parsed back into a jsoniter Any. A result
 * that carries an exception closes the channel and emits nothing.
 */
package com.rensatec.arch.qe.vbank.httpinvoker.proxy;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.httpinvoker.classpaths.HttpInvokerClasspath;
import com.rensatec.arch.qe.vbank.httpinvoker.coder.ClassLoaderObjectInputStream;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.FullHttpResponse;

import java.io.ObjectInputStream;
import java.util.List;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.remoting.support.RemoteInvocationResult;
import org.xeustechnologies.jcl.JarClassLoader;

/**
 * Sharable lets one instance sit in many pipelines, which works because the fields are only read
 * and all per-call data comes from the channel.
 */
@RequiredArgsConstructor(onConstructor = @__(@Inject))
@ChannelHandler.Sharable
public class HttpInvokerServiceResponseDecoder extends MessageToMessageDecoder<FullHttpResponse> {

	private final ObjectMapper mapper;
	private final HttpInvokerClasspath classpath;

	@Override
	protected void decode(ChannelHandlerContext ctx, FullHttpResponse msg, List<Object> out) throws Exception {
		String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
		String backend = ctx.channel().attr(VBankCloud.BACKEND_ATT).get();
		ServiceRequest<?> request = ctx.channel().attr(ProxyBackendHandler.REQ_ATT).get();
		
		// readObject resolves the backend's own result classes through this loader.
		JarClassLoader classLoader = classpath.getClassloader(namespace, backend);

		// slice() reads the body without moving the message's reader index.
		try(ObjectInputStream in = new ClassLoaderObjectInputStream(classLoader,new ByteBufInputStream(msg.content().slice()))){
			RemoteInvocationResult invocationResult = (RemoteInvocationResult) in.readObject();
			if(!invocationResult.hasException()) {
				// MessageToMessageDecoder releases the inbound message after decode returns, so
				// this retain keeps the response alive inside the wrapper until the next handler
				// releases it.
				out.add(new HttpInvokerServiceResponse(request,Any.wrapNull(),toAny(invocationResult.getValue()),msg).retain());
			}else {
				// Nothing is added to out on this path, so no response goes further down the
				// pipeline.
				ctx.close();
			}
		}
	}

	@SneakyThrows
	private Any toAny(Object object) {
		return JsonIterator.deserialize(mapper.writeValueAsString(object));
	}	
}

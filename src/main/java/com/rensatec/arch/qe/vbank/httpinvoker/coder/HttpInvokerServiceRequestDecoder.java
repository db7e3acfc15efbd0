/*
 * Decodes httpinvoker HTTP requests and tracks when their responses are written. On read, the
 * aggregated body is deserialized as a Java-serialized Spring RemoteInvocation, using the class
 * loader of the channel's namespace and backend. Each argument is converted to JSON under keys
 * arg0, arg1 and so on, then wrapped in an HttpInvokerServiceRequest. Start and span events are
 * fired before the request moves down the pipeline. On write, the message is forwarded and a span
 * response event fires only after the write succeeds. The handler holds no per-channel state, so
 * one instance serves all channels.
 */
package com.rensatec.arch.qe.vbank.httpinvoker.coder;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanRequestEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanResponseEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStartRequestEvent;
import com.rensatec.arch.qe.vbank.httpinvoker.classpaths.HttpInvokerClasspath;
import com.rensatec.arch.qe.vbank.httpinvoker.request.HttpInvokerOperationRequest;
import com.rensatec.arch.qe.vbank.httpinvoker.request.HttpInvokerServiceRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.io.ObjectInputStream;
import java.time.Instant;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.remoting.support.RemoteInvocation;
import org.xeustechnologies.jcl.JarClassLoader;

@ChannelHandler.Sharable
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class HttpInvokerServiceRequestDecoder extends ChannelDuplexHandler {

    private final InternalLogger log = InternalLoggerFactory.getInstance(getClass());

    private final ObjectMapper mapper;

    private final HttpInvokerClasspath classpath;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
        // Only a FullHttpRequest is accepted, so an HttpObjectAggregator must come earlier in the
        // pipeline.
        final FullHttpRequest msg = (FullHttpRequest) obj;

        // Namespace and backend come from channel attributes and choose which contract class
        // loader is used.
        final String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
        final String backend = ctx.channel().attr(VBankCloud.BACKEND_ATT).get();

        final QueryStringDecoder decoder = new QueryStringDecoder(msg.uri());
        final JarClassLoader classLoader = classpath.getClassloader(namespace, backend);
        // A slice is read so the request's own reader index is left unchanged. Resolving classes
        // through the backend loader lets contract classes inside the invocation deserialize.
        try (ObjectInputStream in = new ClassLoaderObjectInputStream(classLoader, new ByteBufInputStream(msg.content().slice()))) {

            final RemoteInvocation invocation = (RemoteInvocation) in.readObject();

            // Operation key: the URL path, with the query removed by QueryStringDecoder, plus the
            // method name. For example, /svc/Account?x=1 calling find gives path /svc/Account and
            // method find.
            final HttpInvokerOperationRequest operation = new HttpInvokerOperationRequest(decoder.path(), invocation.getMethodName());
            final ImmutableMap.Builder<String, Object> params = ImmutableMap.builder();
            // With two arguments, data becomes {"arg0": <first>, "arg1": <second>}, each argument
            // first converted to JSON.
            for (int index = 0; index < invocation.getArguments().length; index++) {
                final Object object = invocation.getArguments()[index];
                params.put("arg" + index, toAny(object));
            }
            final Any data = Any.wrap(params.build());

            final HttpInvokerServiceRequest request = new HttpInvokerServiceRequest(Instant.now(), operation, null, data, msg);
            // Events fire before the request is passed on, so downstream handlers see the start
            // and span before the request itself.
            ctx.fireUserEventTriggered(new ServiceStartRequestEvent(request.id(), operation));
            ctx.fireUserEventTriggered(new ServiceSpanRequestEvent(request.id(), msg));
            ctx.fireChannelRead(request);
        } catch (Exception e) {
            log.error(e);
            msg.release();
            ctx.close();
        }
    }

    @SneakyThrows
    private Any toAny(Object object) {
        // Round trip: Jackson writes the argument as JSON text, and jsoniter parses that text into
        // an Any.
        return JsonIterator.deserialize(mapper.writeValueAsString(object));
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // A separate promise is used so the span response event fires only once the write has
        // succeeded. The caller's promise is then completed to match the outcome.
        ctx.write(msg, ctx.newPromise()).addListener(f -> {
            if (f.isSuccess()) {
                ctx.pipeline().fireUserEventTriggered(new ServiceSpanResponseEvent(msg));
                promise.setSuccess();
            } else {
                promise.setFailure(f.cause());
            }
        });
    }
}

/*
 * Encodes service responses as HTTP 200 replies whose body is a Java-serialized Spring
 * RemoteInvocationResult. An "error" entry in the protocol data decides the path. Without it, the
 * response output is converted to the generic return type of the invoked service method. With it,
 * an exception is built by reflection from a string or a type/params description. Classes come
 * from the loader of the channel's namespace and backend. Failures travel inside the result, not
 * in the HTTP status. After encoding, a ServiceOperationResponseEvent is fired with status success
 * or failure.
 */
package com.rensatec.arch.qe.vbank.httpinvoker.coder;

import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpResponseStatus.OK;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.channel.events.ServiceOperationResponseEvent;
import com.rensatec.arch.qe.vbank.httpinvoker.classpaths.HttpInvokerClasspath;
import com.rensatec.arch.qe.vbank.httpinvoker.request.HttpInvokerOperationRequest;
import com.rensatec.arch.qe.vbank.httpinvoker.request.HttpInvokerServiceRequest;
import com.rensatec.arch.qe.vbank.response.DataServiceResponse;
import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.jsoniter.spi.TypeLiteral;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.remoting.support.RemoteInvocationResult;

@ChannelHandler.Sharable
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class HttpInvokerServiceResponseEncoder extends MessageToMessageEncoder<ServiceResponse> {

    /**
     * Key in the response's protocol data that signals a failed operation.
     */
    private final static Object ERROR = "error";

    private final HttpInvokerClasspath classpath;

    @Override
    protected void encode(ChannelHandlerContext ctx, ServiceResponse msg, List<Object> out) throws Exception {
        // Only responses to an HttpInvokerServiceRequest can be encoded here.
        final HttpInvokerServiceRequest request = (HttpInvokerServiceRequest) msg.request();
        final Any error = msg.protocolData().get(ERROR);
        final boolean success;
        final RemoteInvocationResult invocationResult;
        // A value type of INVALID means the error key is absent, so the response counts as a
        // success.
        if (error.valueType() == ValueType.INVALID) {
            success = true;
            invocationResult = fromSuccess(ctx, msg, request);
        } else {
            success = false;
            invocationResult = fromError(ctx, request, error);
        }

        // If serialization fails, the buffer is released, the channel closed and the exception
        // rethrown, so nothing partial is sent.
        final ByteBuf content = ctx.alloc().buffer();
        try (final ObjectOutputStream os = new ObjectOutputStream(new ByteBufOutputStream(content))) {
            os.writeObject(invocationResult);
        } catch (Exception e) {
            content.release();
            ctx.close();
            throw e;
        }

        final FullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, OK, content);
        // The length is taken from the bytes actually written, so the client knows where the body
        // ends.
        response.headers().set(CONTENT_LENGTH, response.content().readableBytes());
        out.add(response);
        // The event is fired while encoding, before the response added to out is written.
        ctx.pipeline().fireUserEventTriggered(
                new ServiceOperationResponseEvent(msg.request().operationRequest(), msg, protocolData(success)));
    }

    private RemoteInvocationResult fromError(ChannelHandlerContext ctx, HttpInvokerServiceRequest request, Any error) {
        // A plain string error such as "timeout" becomes new RuntimeException("timeout").
        if (error.valueType() == ValueType.STRING) {
            return new RemoteInvocationResult(new RuntimeException(error.toString()));
        } else if (error.get("type").valueType() == ValueType.STRING) {
            final Any errorType = error.get("type");
            final Any params = error.get("params");
            return new RemoteInvocationResult((Throwable) getInstance(ctx, request, errorType.toString(), params,
                    Any.wrapNull()));
        } else {
            // Any other shape of error gives a RuntimeException with no message.
            return new RemoteInvocationResult(new RuntimeException());
        }
    }

    @SneakyThrows
    private <T> T getInstance(ChannelHandlerContext ctx,
                              HttpInvokerServiceRequest request,
                              String className,
                              Any params,
                              Any value) {
        // The class is loaded through the channel's backend loader, so exception types from
        // contract jars can be built.
        final Class<T> clazz = (Class<T>) getClass(ctx, className);
        // A string value takes priority: it becomes an enum constant or is returned unchanged.
        if (value.valueType() == ValueType.STRING) {
            return fromString(clazz, value.toString());
        } else if (params.valueType() == ValueType.ARRAY) {
            // Each parameter is built recursively, so a parameter can itself be a typed object
            // with its own params.
            final List<Object> paramInstances = params.asList().stream().map(any ->
                    getInstance(ctx, request, any)).collect(Collectors.toList());
            // If no public constructor matches the built arguments, the no-argument constructor is
            // used instead.
            final Constructor<T> constructor = findConstructor(clazz, paramInstances);
            if (constructor != null) {
                return constructor.newInstance(paramInstances.toArray());
            } else {
                return clazz.newInstance();
            }
        } else {
            return clazz.newInstance();
        }
    }

    private <T> Constructor<T> findConstructor(Class<T> clazz, List<Object> paramInstances) {
        // Constructors are matched on argument count and then on the runtime class of each
        // argument. findAny means that when several match, which one is chosen is not defined.
        return (Constructor<T>) Stream.of(clazz.getConstructors())
                .filter(ct -> ct.getParameterTypes().length == paramInstances.size())
                .filter(ct -> argumentMatch(ct.getParameterTypes(), paramInstances))
                .findAny().orElse(null);
    }

    private boolean argumentMatch(Class<?>[] parameterTypes, List<Object> paramInstances) {
        for (int index = 0; index < parameterTypes.length; index++) {
            // isAssignableFrom compares against the argument's runtime class, so a primitive
            // parameter type such as int does not match an Integer argument.
            if (!parameterTypes[index].isAssignableFrom(paramInstances.get(index).getClass())) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T> T fromString(Class<T> clazz, String value) {
        // For an enum the value must be an exact constant name, otherwise Enum.valueOf throws.
        if (clazz.isEnum()) {
            return (T) Enum.valueOf((Class) clazz, value);
        } else {
            // For a non-enum class the string is returned without conversion.
            return (T) value;
        }
    }

    private Object getInstance(ChannelHandlerContext ctx, HttpInvokerServiceRequest request, Any any) {
        // An element with a string "type" is built as an object:
        // {"type":"x.Status","value":"ACTIVE"} gives Status.ACTIVE. Any other element, such as 42,
        // becomes its JSON text "42".
        if (any.get("type").valueType() == ValueType.STRING) {
            return getInstance(ctx, request, any.get("type").toString(), any.get("params"), any.get("value"));
        } else {
            return any.toString();
        }
    }

    /**
     * Namespace and backend are read from the same channel attributes the request decoder uses.
     */
    private Class<?> getClass(ChannelHandlerContext ctx, String className) {
        final String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
        final String backend = ctx.channel().attr(VBankCloud.BACKEND_ATT).get();
        return classpath.getClass(namespace, backend, className);
    }

    private RemoteInvocationResult fromSuccess(ChannelHandlerContext ctx, ServiceResponse msg, HttpInvokerServiceRequest request) {
        final HttpInvokerOperationRequest operation = (HttpInvokerOperationRequest) request.operationRequest();
        // Loads the service class named by the request and looks up the invoked method on it.
        final Class<?> clazz = getClass(ctx, request.serviceClass());

        // The first public method with the invoked name is used, and its parameters are not
        // compared. If there is no such method, the result is null.
        return Stream.of(clazz.getMethods())
                .filter(m -> m.getName().equals(operation.method()))
                .findFirst()
                .map(method -> {
                    // The generic return type keeps type arguments, such as List<Account>, so
                    // jsoniter can build the right element types.
                    final Type returnType = method.getGenericReturnType();
                    return new RemoteInvocationResult(toObject(new LiteralTypeLiteral(returnType), msg));
                }).orElse(null);
    }

    @SneakyThrows
    private <T> T toObject(TypeLiteral<T> returnType, ServiceResponse msg) {
        // Raw bytes are decoded as UTF-8 only when the method returns exactly String.
        if (msg instanceof RawServiceResponse && returnType.getType().equals(String.class)) {
            return (T) new String(((RawServiceResponse) msg).raw(), CharsetUtil.UTF_8);
        } else if (msg instanceof DataServiceResponse) {
            final Any any = ((DataServiceResponse) msg).output();
            // The data output is turned back into JSON text and parsed into the method's return
            // type.
            return JsonIterator.deserialize(any.toString(), returnType);
        }
        // Any other response kind gives a result whose value is null.
        return null;
    }

    private Any protocolData(boolean success) {
        return Any.wrap(ImmutableMap.builder().put("status", success ? "success" : "failure").build());
    }
}

/*
 * Builds a ByteBuddy agent that rewrites Netty classes so handler callbacks and pipeline edits
 * pass through this package's interceptors, then installs it on a JVM Instrumentation. Each rule
 * method picks concrete subtypes of one Netty interface and selects methods by name and exact
 * parameter list. It then either delegates those methods to ChannelHandlerInterceptor or
 * EventExecutorInterceptor, or inlines ChannelPipelineHandler's advice into them. All rules build
 * up in one AgentBuilder field that each fluent call replaces. build must be called last, because
 * it installs only the rules added before it.
 */
package com.rensatec.arch.netty.context.builder;

import static net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static net.bytebuddy.matcher.ElementMatchers.isSubTypeOf;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.not;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import com.rensatec.arch.netty.context.interceptors.ChannelHandlerInterceptor;
import com.rensatec.arch.netty.context.interceptors.ChannelPipelineHandler;
import com.rensatec.arch.netty.context.interceptors.EventExecutorInterceptor;
import com.rensatec.arch.netty.context.logger.LoggerOutputStream;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandler;
import io.netty.channel.ChannelOutboundHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.net.SocketAddress;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.MethodDelegation;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterceptionBuilder {

    private static final Logger log = LogManager.getLogger(InterceptionBuilder.class);

    /**
     * AgentBuilder is immutable: with, type and transform each return a new builder. Every
     * configuration method must therefore reassign this field, or its rule is silently lost.
     */
    private AgentBuilder agent;

    public InterceptionBuilder() {
        this.agent = new AgentBuilder.Default();
    }

    /**
     * Sends the transformation listener's printed events to this class's logger at debug level.
     * The PrintStream does not flush by itself, but LoggerOutputStream logs one entry each time
     * the listener writes a newline, so each printed line becomes one debug record.
     */
    public InterceptionBuilder verboseMode() {
        agent = agent.with(new AgentBuilder.Listener.StreamWriting(new PrintStream(new LoggerOutputStream(log, Level.DEBUG))));
        return this;
    }

    /**
     * Inlines ChannelPipelineHandler's enter advice at the start of two groups of methods: addLast
     * and addFirst with (group, name, handler), and addBefore and addAfter with (group, base name,
     * name, handler). The traceability handler is therefore checked before the original body adds
     * anything. Because the argument lists must match exactly, overloads without an
     * EventExecutorGroup parameter are not rewritten by this rule.
     */
    public InterceptionBuilder pipeline() {
        agent = agent.type(
                not(isAbstract())
                        .and(isSubTypeOf(ChannelPipeline.class))
        )
                .transform((builder, typeDescription, classLoader, module) ->
                        builder
                                .method(
                                        named("addLast")
                                                .or(named("addFirst"))
                                                .and(takesArguments(EventExecutorGroup.class, String.class, ChannelHandler.class))
                                ).intercept(Advice.to(ChannelPipelineHandler.class))
                                .method(
                                        named("addBefore")
                                                .or(named("addAfter"))
                                                .and(takesArguments(EventExecutorGroup.class, String.class, String.class, ChannelHandler.class))
                                ).intercept(Advice.to(ChannelPipelineHandler.class))
                );

        return this;
    }

    /**
     * Delegates three groups of inbound callbacks to ChannelHandlerInterceptor, which sets the
     * thread's execution id from the channel and then runs the original body. The groups are the
     * context-only lifecycle callbacks, channelRead and userEventTriggered with (context, Object),
     * and exceptionCaught with (context, Throwable). Matching uses exact parameter types, so an
     * overload such as channelRead(ChannelHandlerContext, String) is not intercepted, while
     * channelRead(ChannelHandlerContext, Object) is.
     */
    public InterceptionBuilder inboundHandler() {
        agent = agent.type(
                not(isAbstract())
                        .and(isSubTypeOf(ChannelInboundHandler.class))
        )
                .transform((builder, typeDescription, classLoader, module) ->
                        builder
                                .method(
                                        takesArguments(ChannelHandlerContext.class)
                                                .and(
                                                        named("channelRegistered").

                                                                or(named("channelUnregistered"))
                                                                .or(named("channelActive"))
                                                                .or(named("channelInactive"))
                                                                .or(named("channelReadComplete"))
                                                                .or(named("channelWritabilityChanged")))
                                ).intercept(MethodDelegation.to(ChannelHandlerInterceptor.class))
                                .method(
                                        takesArguments(ChannelHandlerContext.class, Object.class)
                                                .and(
                                                        named("channelRead")
                                                                .or(named("userEventTriggered")))
                                ).intercept(MethodDelegation.to(ChannelHandlerInterceptor.class))
                                .method(
                                        takesArguments(ChannelHandlerContext.class, Throwable.class)
                                                .and(
                                                        named("exceptionCaught"))
                                ).intercept(MethodDelegation.to(ChannelHandlerInterceptor.class))

                );

        return this;
    }

    /**
     * Delegates outbound operations to ChannelHandlerInterceptor in the same way. The matched
     * methods are read and flush (context only), disconnect, close and deregister (context,
     * promise), write (context, message, promise), connect (context, two socket addresses,
     * promise) and bind (context, address, promise). In the disconnect group the closing
     * parenthesis falls after takesArguments, yet the following intercept still applies to that
     * group like the others.
     */
    public InterceptionBuilder outboundHandler() {
        agent = agent.type(
                not(isAbstract())
                        .and(isSubTypeOf(ChannelOutboundHandler.class))
        )
                .transform((builder, typeDescription, classLoader, module) ->
                        builder
                                .method(
                                        named("read")
                                                .or(named("flush"))
                                                .and(takesArguments(ChannelHandlerContext.class))
                                ).intercept(MethodDelegation.to(ChannelHandlerInterceptor.class))
                                .method(
                                        named("disconnect")
                                                .or(named("close"))
                                                .or(named("deregister"))
                                                .and(takesArguments(ChannelHandlerContext.class, ChannelPromise.class)))
                                .intercept(MethodDelegation.to(ChannelHandlerInterceptor.class))
                                .method(
                                        named("write")
                                                .and(takesArguments(ChannelHandlerContext.class, Object.class, ChannelPromise.class))
                                ).intercept(MethodDelegation.to(ChannelHandlerInterceptor.class))
                                .method(
                                        named("connect")
                                                .and(takesArguments(ChannelHandlerContext.class, SocketAddress.class, SocketAddress.class, ChannelPromise.class))
                                ).intercept(MethodDelegation.to(ChannelHandlerInterceptor.class))
                                .method(
                                        named("bind")
                                                .and(takesArguments(ChannelHandlerContext.class, SocketAddress.class, ChannelPromise.class))
                                ).intercept(MethodDelegation.to(ChannelHandlerInterceptor.class))
                );

        return this;
    }

    /**
     * Registers a class-file transformer built from the rules collected so far. Builder calls made
     * after this replace the field and do not change the agent already installed.
     */
    public void build(Instrumentation ins) {
        agent.installOn(ins);
    }

    /**
     * Delegates newPromise on concrete EventExecutor classes to EventExecutorInterceptor, so the
     * promise is built with the creating thread's execution id.
     */
    public InterceptionBuilder executor() {
        // newPromise is matched by name alone, with no argument filter, so every newPromise method
        // declared in a matched executor class is delegated.
        agent = agent.type(
                not(isAbstract())
                        .and(isSubTypeOf(EventExecutor.class))
        )
                .transform((builder, typeDescription, classLoader, module) ->
                        builder
                                .method(
                                        named("newPromise")
                                ).intercept(MethodDelegation.to(EventExecutorInterceptor.class))

                );

        return this;
    }
}

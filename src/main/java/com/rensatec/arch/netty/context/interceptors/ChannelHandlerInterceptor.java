/*
 * Before each intercepted handler callback runs, copies the channel's execution id into the log4j
 * ThreadContext, so any log lines the handler writes carry that id.
 */
package com.rensatec.arch.netty.context.interceptors;

import static com.rensatec.arch.netty.context.interceptors.NettyTraceabilityConsts.EXECUTION_ID_THREAD_NAME;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.Callable;

import net.bytebuddy.implementation.bind.annotation.Argument;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.SuperCall;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class ChannelHandlerInterceptor {

    private static final Logger log = LogManager.getLogger(ChannelHandlerInterceptor.class);

    static public void intercept(@SuperCall Callable<Void> delegate, @Argument(0) ChannelHandlerContext ctx, @Origin String method) throws Exception {

        // The id is stored on the channel rather than the thread, so it follows the connection
        // into any callback, on whichever thread the callback runs.
        final String executionId = ctx.channel().attr(NettyTraceabilityConsts.EXECUTION_ID_ATTR).get();
        if (executionId != null) {
            ThreadContext.put(EXECUTION_ID_THREAD_NAME, executionId);
            log.debug("intercept: name={} and method={} - executionId={}", ctx.name(), method, ThreadContext.get(EXECUTION_ID_THREAD_NAME));
        } else {
            // Removing the key when the channel has no id stops an id left on this thread by
            // another channel's callback from being attached to this one.
            ThreadContext.remove(EXECUTION_ID_THREAD_NAME);
            log.debug("intercept: name={} and method={} - executionId is null", ctx.name(), method);
        }

        // The original method runs only after the context is set. Its exceptions pass through
        // unchanged, and the entry is not cleared after it returns.
        delegate.call();
    }

    private ChannelHandlerInterceptor() {
        throw new AssertionError();
    }

}

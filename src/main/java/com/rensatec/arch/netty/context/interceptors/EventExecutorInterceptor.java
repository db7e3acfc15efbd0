/*
 * Wraps the promise created by each intercepted newPromise call in a PromiseWrapper, together with
 * the execution id of the thread that created it.
 */
package com.rensatec.arch.netty.context.interceptors;

import static com.rensatec.arch.netty.context.interceptors.NettyTraceabilityConsts.EXECUTION_ID_THREAD_NAME;

import com.rensatec.arch.netty.context.wrappers.PromiseWrapper;

import io.netty.util.concurrent.Promise;

import java.util.concurrent.Callable;

import net.bytebuddy.implementation.bind.annotation.SuperCall;

import org.apache.logging.log4j.ThreadContext;

public class EventExecutorInterceptor {

    private EventExecutorInterceptor() {
        throw new AssertionError();
    }

    static public <T> Promise<T> newPromise(@SuperCall Callable<Promise<T>> delegate) throws Exception {
        // Read before the original method runs. The value is null when the calling thread has no
        // id, and that null is passed on as it is.
        final String execution = ThreadContext.get(EXECUTION_ID_THREAD_NAME);
        return new PromiseWrapper<>(delegate.call(), execution);
    }
}

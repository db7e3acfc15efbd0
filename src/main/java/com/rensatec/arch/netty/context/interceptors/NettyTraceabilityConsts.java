/*
 * Shared keys: the channel attribute holding the execution id, the ThreadContext key it is copied
 * to for logging, and the pipeline name of the handler that creates it.
 */
package com.rensatec.arch.netty.context.interceptors;

import io.netty.util.AttributeKey;

public class NettyTraceabilityConsts {
    public static final AttributeKey<String> EXECUTION_ID_ATTR = AttributeKey.valueOf("execution.id");
    public static final String EXECUTION_ID_THREAD_NAME = "execution";
    public static final String CHANNEL_HANDLER_TRACEABILITY_NAME = "channel-interceptor-trace-execution-id";

    private NettyTraceabilityConsts() {
        throw new AssertionError();
    }

}

package com.rensatec.arch.netty.context.interceptors;

import static com.rensatec.arch.netty.context.interceptors.NettyTraceabilityConsts.CHANNEL_HANDLER_TRACEABILITY_NAME;

import com.rensatec.arch.netty.context.interceptors.handlers.ChannelHandlerInitialized;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import java.util.Arrays;

import net.bytebuddy.asm.Advice.AllArguments;
import net.bytebuddy.asm.Advice.OnMethodEnter;
import net.bytebuddy.asm.Advice.Origin;
import net.bytebuddy.asm.Advice.This;

public class ChannelPipelineHandler {

    private ChannelPipelineHandler() {
        throw new AssertionError();
    }

    /**
     * Inlined at the start of each matched add method. The arguments hold group, names and
     * handler, so the check fires unless a name equals the traceability name, as in the inner add
     * of the initializer; get returns null when absent, so one initializer at most.
     */
    @OnMethodEnter
    static void invokeBeforeEnterMethod(@This ChannelPipeline pipeline, @Origin String method, @AllArguments Object[] arguments) {
        // Ensure the traceability handler sits first in the pipeline when another handler is being added
        if (!Arrays.asList(arguments).contains(CHANNEL_HANDLER_TRACEABILITY_NAME)) {
            ChannelHandler firstChannelHandler = pipeline.get(CHANNEL_HANDLER_TRACEABILITY_NAME);
            if (firstChannelHandler == null) {
                pipeline.addFirst(CHANNEL_HANDLER_TRACEABILITY_NAME, new ChannelHandlerInitialized());
            }
        }
    }
}

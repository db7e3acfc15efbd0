/*
 * Inbound handler, added first to the pipeline, that gives each read a fresh random execution id
 * and then passes the message on to the next handler.
 */
package com.rensatec.arch.netty.context.interceptors.handlers;

import static com.rensatec.arch.netty.context.interceptors.NettyTraceabilityConsts.EXECUTION_ID_ATTR;
import static com.rensatec.arch.netty.context.interceptors.NettyTraceabilityConsts.EXECUTION_ID_THREAD_NAME;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.UUID;

import org.apache.logging.log4j.ThreadContext;

public class ChannelHandlerInitialized extends ChannelInboundHandlerAdapter {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        final String executionId = getExecutionId();
        // Overwrites any earlier id, so two messages on one connection get two different UUIDs.
        // Later intercepted handlers read the id from this attribute.
        ctx.channel().attr(EXECUTION_ID_ATTR).set(executionId);
        ThreadContext.put(EXECUTION_ID_THREAD_NAME, executionId);
        ctx.fireChannelRead(msg);
    }

    private String getExecutionId() {
        return UUID.randomUUID().toString();
    }

}

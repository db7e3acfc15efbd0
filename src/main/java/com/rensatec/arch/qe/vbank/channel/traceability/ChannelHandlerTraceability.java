/*
 * Inbound Netty handler that stamps each read on a channel with a fresh random UUID as its
 * execution identifier. It stores the identifier both as a channel attribute and in the Log4j
 * thread context under "execution". The identifier is cleared when the channel registers and after
 * it unregisters, so no channel starts or ends holding a stale value.
 */
package com.rensatec.arch.qe.vbank.channel.traceability;

import static com.rensatec.arch.netty.context.interceptors.NettyTraceabilityConsts.EXECUTION_ID_ATTR;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.apache.logging.log4j.ThreadContext;

@Log4j2
public class ChannelHandlerTraceability extends ChannelInboundHandlerAdapter {

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        resetExecutionId(ctx);
        ctx.fireChannelRegistered();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // generate execution id and put in channel
        String executionId = getExecutionId();
        ctx.channel().attr(EXECUTION_ID_ATTR).set(executionId);
        // The thread context is per thread, so log lines written on this thread after this point
        // carry the identifier.
        ThreadContext.put("execution",executionId);
        log.info("Backend traceability execution identifier generated!");
        ctx.fireChannelRead(msg);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        ctx.fireChannelUnregistered();
        // Reset runs after propagation, so handlers further along still see the identifier while
        // they handle unregistration.
        resetExecutionId(ctx);
    }

    private String getExecutionId() {
        return UUID.randomUUID().toString();
    }

    private void resetExecutionId(ChannelHandlerContext ctx) {
        ctx.channel().attr(EXECUTION_ID_ATTR).set(null);
        ThreadContext.put("execution","");
    }

}

/*
 * Writes each outgoing service response's raw bytes to the channel as a ByteBuf.
 */
package com.rensatec.arch.qe.vbank.tcp.coder;

import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

@ChannelHandler.Sharable
public class TcpServiceResponseEncoder extends MessageToMessageEncoder<ServiceResponse> {

    @Override
    protected void encode(ChannelHandlerContext ctx, ServiceResponse msg, List<Object> out) throws Exception {
        // Every response on a TCP channel must be a RawServiceResponse; any other type fails the
        // cast.
        RawServiceResponse response = (RawServiceResponse) msg;
        out.add(ctx.alloc().buffer(response.raw().length)
                .writeBytes(response.raw()));
    }
}

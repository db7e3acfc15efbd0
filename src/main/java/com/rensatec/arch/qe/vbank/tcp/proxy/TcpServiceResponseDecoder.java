package com.rensatec.arch.qe.vbank.tcp.proxy;

import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

@ChannelHandler.Sharable
public class TcpServiceResponseDecoder extends MessageToMessageDecoder<ByteBuf> {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        // The originating request is read from the channel attribute; it is null if none was set.
        ServiceRequest<?> request = ctx.channel().attr(ProxyBackendHandler.REQ_ATT).get();
        // MessageToMessageDecoder releases msg once decode returns, so retain keeps the bytes
        // alive inside the response. The output is their UTF-8 text, as the request decoder reads
        // a request's, for the recorder and the events stream.
        out.add(new TcpServiceResponse(request, Any.wrapNull(), Any.wrap(msg.toString(CharsetUtil.UTF_8)), msg.retain()));
    }
}

package com.rensatec.arch.qe.vbank.tcp.proxy;

import com.rensatec.arch.qe.vbank.Contents;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.Base64;
import java.util.List;

@ChannelHandler.Sharable
public class TcpServiceResponseDecoder extends MessageToMessageDecoder<ByteBuf> {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        // The originating request is read from the channel attribute; it is null if none was set.
        ServiceRequest<?> request = ctx.channel().attr(ProxyBackendHandler.REQ_ATT).get();
        // The output, for the recorder and the events stream, is the bytes' UTF-8 text, or
        // $base64(...) where they are not UTF-8, so a recorded stub sends them back as they came.
        byte[] raw = ByteBufUtil.getBytes(msg);
        Any output = Any.wrap(Contents.isValidUtf8(raw) ? new String(raw, CharsetUtil.UTF_8) : "$base64(" + Base64.getEncoder().encodeToString(raw) + ")");
        // MessageToMessageDecoder releases msg once decode returns, so retain keeps the bytes
        // alive inside the response.
        out.add(new TcpServiceResponse(request, Any.wrapNull(), output, msg.retain()));
    }
}

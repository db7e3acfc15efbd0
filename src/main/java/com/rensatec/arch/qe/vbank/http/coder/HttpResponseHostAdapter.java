/*
 * Rewrites outgoing HTTP responses by passing every header value, and the body when it is valid
 * UTF-8, through a template wrapper that is unwrapped against a stub context for the channel's
 * namespace. On read it stores the incoming request in a channel attribute and passes the message
 * on unchanged. Each write clears that attribute again. Because the handler is sharable, it keeps
 * no per-channel fields, and channel-specific state lives only in channel attributes.
 */
package com.rensatec.arch.qe.vbank.http.coder;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.api.events.EventsApi;
import com.rensatec.arch.qe.vbank.http.proxy.template.wrappers.TemplateWrapper;
import com.rensatec.arch.qe.vbank.http.proxy.template.wrappers.TemplateWrapperFactory;
import com.rensatec.arch.qe.vbank.http.utils.ByteBufToByteArray;
import com.rensatec.arch.qe.vbank.http.utils.ReplaceContentHttpResponse;
import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.AttributeKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.inject.Inject;

@ChannelHandler.Sharable
public class HttpResponseHostAdapter extends ChannelDuplexHandler {

    public static final AttributeKey<HttpRequest> REQUEST_ATT = AttributeKey.valueOf("hostadapter.request");
    private final BindingDecoder bindingDecoder;
    private final TemplateWrapperFactory templateAdapterFactory;

    @Inject
    public HttpResponseHostAdapter(BindingDecoder bindingDecoder, TemplateWrapperFactory templateAdapterFactory) {
        this.bindingDecoder = bindingDecoder;
        this.templateAdapterFactory = templateAdapterFactory;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Every inbound message is cast to HttpRequest, so only requests may reach this handler;
        // any other type fails with a ClassCastException.
        HttpRequest request = (HttpRequest) msg;
        ctx.channel().attr(REQUEST_ATT).set(request);
        ctx.fireChannelRead(msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            ctx.write(processResponse(response, ctx), promise);
        } else {
            ctx.write(msg, promise);
        }
        // The attribute is cleared after any write, not only after full responses, so a partial or
        // non-HTTP write also drops the stored request.
        ctx.channel().attr(REQUEST_ATT).getAndSet(null);
    }

    private FullHttpResponse processResponse(FullHttpResponse response, ChannelHandlerContext ctx) {
        replaceHeaders(response, ctx);
        byte[] bytes = ByteBufToByteArray.convert(response.content());

        if (EventsApi.isValidUTF8(bytes)) {

            String content = new String(bytes);
            String newContent = replaceContent(content, ctx);

            // If unwrapping changed nothing, the same response object is returned and no
            // replacement response is built.
            if (newContent.equals(content)) {
                return response;
            }
            return ReplaceContentHttpResponse.requestReplaceContent(response, newContent);
        }

        return response;
    }

    private void replaceHeaders(FullHttpResponse response, ChannelHandlerContext ctx) {
        response.headers().names().forEach(name -> {
            // Values are gathered into a set, so values of one header that unwrap to the same text
            // collapse into one, and their order is not kept.
            Collection<String> value = response.headers().getAll(name).stream().map(v -> replaceContent(v, ctx)).collect(Collectors.toSet());
            response.headers().set(name, value);
        });
    }

    private String replaceContent(String content, ChannelHandlerContext ctx) {
        final String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
        // Only the namespace and the channel context are filled in; the list starts empty and the
        // other arguments are null.
        StubContext stubContext = new StubContext(namespace, null, new ArrayList<>(), null, ctx, null);
        // The factory picks the wrapper from the text itself, so each header value and the body
        // may get a different wrapper.
        TemplateWrapper templateWrapper = templateAdapterFactory.get(content);
        return templateWrapper.unwrap(content, stubContext, bindingDecoder);
    }

}

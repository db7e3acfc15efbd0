/*
 * Turns decoded LDAP responses from a backend channel into service responses for the proxy. The
 * frontend channel is captured when the INIT user event arrives, and search completion messages
 * are written to it directly. Bind, modify and search entry responses become
 * AnyLDAPServiceResponse objects that carry the request stored on the channel and a JSON view of
 * the result.
 */
package com.rensatec.arch.qe.vbank.ldap.proxy;

import com.rensatec.arch.qe.vbank.ldap.domain.BindResponse;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapResponse;
import com.rensatec.arch.qe.vbank.ldap.domain.ModifyResponse;
import com.rensatec.arch.qe.vbank.ldap.domain.ModifyResult;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchDone;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchResponse;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelEvent;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.any.Any;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;
import java.util.Map;

public class LDAPServiceResponseDecoder extends MessageToMessageDecoder<LdapResponse> {

    /**
     * Set only on the INIT event, so INIT must arrive before any SearchDone or the write in decode
     * fails.
     */
    private Channel frontendChannel;

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) throws Exception {
        if (evt.equals(ProxyChannelEvent.INIT)) {
            this.frontendChannel = ctx.channel().attr(ProxyBackendHandler.FRONTEND_CHANNEL).get();
        }
        // Every event, INIT included, is passed on so that later handlers still see it.
        ctx.fireUserEventTriggered(evt);
    }

    @Override
    protected void decode(final ChannelHandlerContext ctx, final LdapResponse msg, final List<Object> out) throws Exception {
        final ServiceRequest<?> request = ctx.channel().attr(ProxyBackendHandler.REQ_ATT).get();
        // SearchDone goes straight to the frontend channel instead of becoming a service response
        if (msg instanceof SearchDone) {
            this.frontendChannel.writeAndFlush(msg);
        } else {
            // Netty forwards whatever is added to out; the protocol data slot is always a JSON
            // null here.
            out.add(new AnyLDAPServiceResponse(request, Any.wrapNull(), data(msg), msg));
        }
    }

    private Any data(final LdapResponse msg) {
        if (msg instanceof BindResponse) {
            final BindResponse response = (BindResponse) msg;
            return Any.wrap(response.result());
        }
        if (msg instanceof ModifyResponse) {
            final ModifyResponse response = (ModifyResponse) msg;
            // Reduced to a boolean: true only for ModifyResult.SUCCESS and false for any other
            // result.
            return Any.wrap(response.result() == ModifyResult.SUCCESS);
        }
        if (msg instanceof SearchResponse) {
            final SearchResponse response = (SearchResponse) msg;
            // Guava's builder rejects null values, so a null object name throws here.
            return Any.wrap(ImmutableMap.builder()
                    .put("name", response.objectName())
                    .put("attributes", cleanAttributes(response.attributes()))
                    .build());
        }
        return Any.wrapNull();
    }

    private Map<String, Object> cleanAttributes(final Map<String, List<String>> attributes) {
        final ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        attributes.forEach((k, v) -> builder.put(k, cleanAttribute(v)));
        return builder.build();
    }

    /**
     * Single-valued attributes collapse to the bare string, so cn ["one"] becomes "one" while
     * objectClass ["top","person"] stays a list; an empty list also stays a list.
     */
    private Object cleanAttribute(final List<String> attributes) {
        if (attributes.size() == 1) {
            return attributes.get(0);
        }
        return attributes;
    }
}

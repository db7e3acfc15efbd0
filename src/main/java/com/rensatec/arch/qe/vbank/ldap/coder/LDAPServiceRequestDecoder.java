/*
 * Bridges decoded LDAP requests and the service layer in both directions. Inbound, each
 * LdapRequest is wrapped in an LDAPServiceRequest that carries the current instant, the operation,
 * and a JSON-style data view built from the request's fields. Start and span events are fired
 * before the wrapped request is passed on. Outbound, each write goes out with a fresh promise, and
 * the span response event fires only after that write succeeds. The caller's promise is completed
 * from the write's outcome.
 */
package com.rensatec.arch.qe.vbank.ldap.coder;

import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanRequestEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanResponseEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStartRequestEvent;
import com.rensatec.arch.qe.vbank.ldap.domain.BindRequest;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapAndFilter;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapEqFilter;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapFilter;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapPresentFilter;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapRequest;
import com.rensatec.arch.qe.vbank.ldap.domain.ModifyRequest;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchRequest;
import com.rensatec.arch.qe.vbank.ldap.domain.UnbindRequest;
import com.rensatec.arch.qe.vbank.ldap.request.LDAPOperationRequest;
import com.rensatec.arch.qe.vbank.ldap.request.LDAPServiceRequest;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.any.Any;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

@ChannelHandler.Sharable
public class LDAPServiceRequestDecoder extends ChannelDuplexHandler {

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object obj) throws Exception {
        // Any inbound object that is not an LdapRequest fails here with a ClassCastException.
        final LdapRequest msg = (LdapRequest) obj;
        final LDAPOperationRequest operation = new LDAPOperationRequest(msg.operation());
        final Any data = data(msg);
        final LDAPServiceRequest request = new LDAPServiceRequest(Instant.now(), operation, data, msg);
        // Both events are fired before the request itself, so handlers further along see the start
        // and span events first.
        ctx.fireUserEventTriggered(new ServiceStartRequestEvent(request.id(), operation));
        ctx.fireUserEventTriggered(new ServiceSpanRequestEvent(request.id(), msg));
        ctx.fireChannelRead(request);
    }

    @Override
    public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) throws Exception {
        // A fresh promise is used so that the response event fires before the caller's promise
        // completes. The caller's promise is completed only from this listener.
        ctx.write(msg, ctx.newPromise()).addListener(f -> {
            if (f.isSuccess()) {
                // The event is fired through the pipeline, so it starts at the head rather than at
                // this handler.
                ctx.pipeline().fireUserEventTriggered(new ServiceSpanResponseEvent(msg));
                promise.setSuccess();
            } else {
                // On failure no span event is fired, and the write's cause is passed on to the
                // caller.
                promise.setFailure(f.cause());
            }
        });
    }

    /**
     * Bind and search requests get a data map. Unbind and modify requests get a null Any. Any
     * other type throws, using the operation as the message.
     */
    private Any data(final LdapRequest request) {
        if (request instanceof BindRequest) {
            return bindData((BindRequest) request);
        } else if (request instanceof SearchRequest) {
            return searchData((SearchRequest) request);
        } else if (request instanceof UnbindRequest) {
            return Any.wrapNull();
        } else if (request instanceof ModifyRequest) {
            return Any.wrapNull();
        } else {
            throw new IllegalArgumentException(request.operation().toString());
        }
    }

    private Any searchData(final SearchRequest search) {
        // The scope is stored as its enum name in lower case.
        final ImmutableMap.Builder<String, Object> builder = ImmutableMap.<String, Object>builder()
                .put("baseObject", search.baseObject())
                .put("scope", search.scope().name().toLowerCase());
        // The attributes and filter keys are left out entirely when the attribute list is empty or
        // the filter is null.
        if (!search.attributes().isEmpty()) {
            builder.put("attributes", search.attributes());
        }
        if (search.filter() != null) {
            builder.put("filter", filter(search.filter()));
        }
        return Any.wrap(builder.build());
    }

    /**
     * Flattens a filter tree into an attribute-to-value map. A presence test becomes "*", and an
     * And node merges its children recursively. For example, And(uid=x1, present mail) gives {uid:
     * x1, mail: *}. Two children on the same attribute make build() throw. Any other filter class
     * throws.
     */
    private Map<String, String> filter(final LdapFilter filter) {
        if (filter instanceof LdapEqFilter) {
            final LdapEqFilter eq = (LdapEqFilter) filter;
            return Collections.singletonMap(eq.attribute(), eq.value());
        } else if (filter instanceof LdapPresentFilter) {
            final LdapPresentFilter present = (LdapPresentFilter) filter;
            return Collections.singletonMap(present.attribute(), "*");
        } else if (filter instanceof LdapAndFilter) {
            final LdapAndFilter and = (LdapAndFilter) filter;
            final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            and.filters().forEach(it -> builder.putAll(filter(it)));
            return builder.build();
        } else {
            throw new IllegalArgumentException(filter.getClass().getName());
        }
    }

    private Any bindData(final BindRequest bind) {
        // Guava's ImmutableMap rejects null values, so a null name or password throws
        // NullPointerException here.
        return Any.wrap(ImmutableMap.builder().put("name", bind.name()).put("password", bind.passwd()).build());
    }
}

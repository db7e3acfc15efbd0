/*
 * Converts service responses back into LDAP domain responses, choosing the conversion by the
 * operation recorded on the originating request. It writes those responses directly through the
 * context. Once the last write for an operation completes, it fires a
 * ServiceOperationResponseEvent through the pipeline. Search produces an optional entry followed
 * by a done message. Bind and modify each produce a single response that reuses the request's
 * message id.
 */
package com.rensatec.arch.qe.vbank.ldap.coder;

import com.rensatec.arch.qe.vbank.channel.events.ServiceOperationResponseEvent;
import com.rensatec.arch.qe.vbank.ldap.domain.BindResponse;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapOperationType;
import com.rensatec.arch.qe.vbank.ldap.domain.ModifyResponse;
import com.rensatec.arch.qe.vbank.ldap.domain.ModifyResult;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchDone;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchResponse;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchResult;
import com.rensatec.arch.qe.vbank.ldap.request.LDAPOperationRequest;
import com.rensatec.arch.qe.vbank.ldap.request.LDAPServiceRequest;
import com.rensatec.arch.qe.vbank.response.DataServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.google.common.collect.Maps;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@ChannelHandler.Sharable
public class LDAPServiceResponseEncoder extends MessageToMessageEncoder<ServiceResponse> {

    @Override
    protected void encode(final ChannelHandlerContext ctx, final ServiceResponse msg, final List<Object> out) throws Exception {
        // Assumes the response came from an LDAPServiceRequest carrying an LDAPOperationRequest,
        // and any other type fails the cast.
        final LDAPServiceRequest request = (LDAPServiceRequest) msg.request();
        final LDAPOperationRequest operation = (LDAPOperationRequest) request.operationRequest();
        // Operations other than bind, search and modify write nothing and fire no event.
        if (operation.operation() == LdapOperationType.BIND) {
            // For bind, the response must be a DataServiceResponse or the cast throws. The
            // listener fires the event whether or not the write succeeded.
            ctx.write(bindResponse(request.request().messageId(), ((DataServiceResponse) msg).output()))
                    .addListener(f -> fireResponse(ctx, msg));
        } else if (operation.operation() == LdapOperationType.SEARCH) {
            // An entry is written only when the response carries data. A SearchDone with SUCCESS
            // always follows it, and the event is tied to that final write.
            if (msg instanceof DataServiceResponse) {
                ctx.write(searchResponse(request.request().messageId(), ((DataServiceResponse) msg).output()));
            }
            ctx.write(new SearchDone(request.request().messageId(), SearchResult.SUCCESS, null, null))
                    .addListener(f -> fireResponse(ctx, msg));
        } else if (operation.operation() == LdapOperationType.MODIFY) {
            ctx.write(modifyResponse(request.request().messageId(), ((DataServiceResponse) msg).output()))
                    .addListener(f -> fireResponse(ctx, msg));
        }
    }

    private void fireResponse(final ChannelHandlerContext ctx, final ServiceResponse msg) {
        ctx.pipeline().fireUserEventTriggered(
                new ServiceOperationResponseEvent(msg.request().operationRequest(), msg, Any.wrapNull()));
    }

    private Object modifyResponse(final int messageId, final Any output) {
        // A true output maps to SUCCESS, and any other value maps to OPERATION_ERROR.
        final boolean success = output.toBoolean();
        return new ModifyResponse(messageId, success ? ModifyResult.SUCCESS : ModifyResult.OPERATION_ERROR, null, null);
    }

    private SearchResponse searchResponse(final int messageId, final Any output) {
        // Reads the entry's name from the output's "name" field.
        final String name = output.get("name").toString();
        return new SearchResponse(messageId, name, attributes(output.get("attributes")));
    }

    private Map<String, List<String>> attributes(final Any attributes) {
        // When the "attributes" key is absent, the lookup yields an INVALID value and the method
        // returns an empty map.
        if (attributes.valueType() != ValueType.INVALID) {
            return attributes.asMap().entrySet().stream()
                    .map(param -> Maps.immutableEntry(param.getKey(), toList(param.getValue())))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        return Collections.emptyMap();
    }

    /**
     * An array becomes a list of its elements as strings, for example ["a","b"] gives [a, b]. A
     * single scalar "a" gives [a].
     */
    private List<String> toList(final Any any) {
        if (any.valueType() == ValueType.ARRAY) {
            return any.asList().stream().map(Any::toString).collect(Collectors.toList());
        }
        return Collections.singletonList(any.toString());
    }

    private BindResponse bindResponse(final int messageId, final Any output) {
        // The output is converted with toBoolean and becomes the response's success flag.
        return new BindResponse(messageId, output.toBoolean());
    }
}

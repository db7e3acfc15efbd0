/*
 * Decodes one LDAP response message from a byte buffer into a domain response object. It reads the
 * outer sequence, then the message id, then an application-tagged element whose tag number picks
 * the private reader that parses its body. Each reader consumes fields from the application data
 * in wire order, so their reads cannot be reordered. The class declares no fields, and every
 * decode call works only on its arguments.
 */
package com.rensatec.arch.qe.vbank.ldap.coder;

import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1;
import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1Application;
import com.rensatec.arch.qe.vbank.ldap.domain.BindResponse;
import com.rensatec.arch.qe.vbank.ldap.domain.BindResult;
import com.rensatec.arch.qe.vbank.ldap.domain.ModifyResponse;
import com.rensatec.arch.qe.vbank.ldap.domain.ModifyResult;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchDone;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchResponse;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchResult;
import com.google.common.collect.ImmutableMap;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

@ChannelHandler.Sharable
public class LDAPResponseDecoder extends MessageToMessageDecoder<ByteBuf> {

    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf byteBuf, final List<Object> out) throws Exception {

        // The message id must be read before the application element, because both come from the
        // same sequence buffer in that order.
        final ByteBuf ldapMessage = Asn1.readSequence(byteBuf);
        final int messageId = Asn1.readInteger(ldapMessage);
        final Asn1Application application = Asn1.readApplication(ldapMessage);

        application.toString();

        // application tags: 33 bind, 36 search entry, 37 search done, 39 modify
        if (application.type() == 33) {
            out.add(bindResponse(messageId, application.data()));
        } else if (application.type() == 36) {
            out.add(searchResponse(messageId, application.data()));
        } else if (application.type() == 37) {
            out.add(searchDone(messageId, application.data()));
        } else if (application.type() == 39) {
            out.add(modifyResponse(messageId, application.data()));
        } else {
            // For any other tag, nothing is added to out and the exception propagates out of
            // decode.
            throw new IllegalStateException("Unsuported ldap operation " + application.type());
        }
    }

    /**
     * Reads the three components of a modify result in order: the result code as an enum, then the
     * matched DN, then the error message.
     */
    private ModifyResponse modifyResponse(final int messageId, final ByteBuf data) {
        final ModifyResult result = Asn1.readEnum(data, ModifyResult.class);
        final String matchedDn = Asn1.readString(data);
        final String errorMessage = Asn1.readString(data);
        return new ModifyResponse(messageId, result, matchedDn, errorMessage);
    }

    /**
     * Uses the same three-field layout as modifyResponse, but maps the result code onto
     * SearchResult.
     */
    private SearchDone searchDone(final int messageId, final ByteBuf data) {
        final SearchResult result = Asn1.readEnum(data, SearchResult.class);
        final String matchedDn = Asn1.readString(data);
        final String errorMessage = Asn1.readString(data);
        return new SearchDone(messageId, result, matchedDn, errorMessage);
    }

    /**
     * A search entry holds the object name, followed by a sequence of per-attribute sequences,
     * each containing a name and a set of values.
     */
    private SearchResponse searchResponse(final int messageId, final ByteBuf data) {
        final String objectName = Asn1.readString(data);
        final ByteBuf sequence = Asn1.readSequence(data);
        final ImmutableMap.Builder<String, List<String>> attBuilder = ImmutableMap.builder();
        // Loops until the attribute sequence is exhausted. An entry with no attributes yields an
        // empty map.
        while (sequence.isReadable()) {
            final ByteBuf container = Asn1.readSequence(sequence);
            final String name = Asn1.readString(container);
            final List<String> value = Asn1.readStringSet(container);
            // Guava's builder throws IllegalArgumentException at build() if two attributes share a
            // name.
            attBuilder.put(name, value);
        }

        return new SearchResponse(messageId, objectName, attBuilder.build());
    }

    private BindResponse bindResponse(final int messageId, final ByteBuf data) {
        final BindResult result = Asn1.readEnum(data, BindResult.class);
        // Both strings must still be consumed to advance the buffer. Only the success flag of the
        // result is kept.
        Asn1.readString(data); // matchDN
        Asn1.readString(data); // msg
        return new BindResponse(messageId, result.success());
    }
}

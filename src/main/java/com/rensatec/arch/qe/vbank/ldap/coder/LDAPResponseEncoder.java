/*
 * Serializes LdapResponse objects into LDAP wire buffers. Each private builder writes the
 * operation body under its application tag number. It then wraps the message id integer and that
 * body in an outer container, so the layout mirrors what LDAPResponseDecoder reads. All buffers
 * come from the channel's allocator. A response of any type other than the four handled ones adds
 * nothing to out.
 */
package com.rensatec.arch.qe.vbank.ldap.coder;

import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1;
import com.rensatec.arch.qe.vbank.ldap.domain.BindResponse;
import com.rensatec.arch.qe.vbank.ldap.domain.BindResult;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapResponse;
import com.rensatec.arch.qe.vbank.ldap.domain.ModifyResponse;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchDone;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchResponse;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;
import java.util.Map;

@ChannelHandler.Sharable
public class LDAPResponseEncoder extends MessageToMessageEncoder<LdapResponse> {

    @Override
    protected void encode(final ChannelHandlerContext ctx, final LdapResponse msg, final List<Object> out) throws Exception {
        // An unmatched LdapResponse subtype produces no output.
        if (msg instanceof BindResponse) {
            out.add(bindResponse(ctx.alloc(), (BindResponse) msg));
        } else if (msg instanceof SearchResponse) {
            out.add(searchResponse(ctx.alloc(), (SearchResponse) msg));
        } else if (msg instanceof SearchDone) {
            out.add(searchDone(ctx.alloc(), (SearchDone) msg));
        } else if (msg instanceof ModifyResponse) {
            out.add(modifyResponse(ctx.alloc(), (ModifyResponse) msg));
        }
    }

    /**
     * Tag 37 carries the result code, the matched DN and the error message, taken from the message
     * in that order.
     */
    private ByteBuf searchDone(final ByteBufAllocator alloc, final SearchDone msg) {
        // application class
        final ByteBuf content = Asn1.writeApplication(37, alloc,
                Asn1.writeEnum(alloc, msg.result().getValue()),
                Asn1.writeString(alloc, msg.matchedDn()),
                Asn1.writeString(alloc, msg.errorMessage()));
        // The message id comes first inside the envelope, followed by the application body,
        // matching the read order on decode.
        return Asn1.writeContainer(alloc, Asn1.writeInteger(alloc, msg.messageId()), content);
    }

    private ByteBuf modifyResponse(final ByteBufAllocator alloc, final ModifyResponse msg) {
        // Only the result code is taken from the message here; both string fields are written with
        // null, whatever the message holds.
        final ByteBuf content = Asn1.writeApplication(39, alloc,
                Asn1.writeEnum(alloc, msg.result().getValue()),
                Asn1.writeString(alloc, null),
                Asn1.writeString(alloc, null));
        return Asn1.writeContainer(alloc, Asn1.writeInteger(alloc, msg.messageId()), content);
    }

    private ByteBuf searchResponse(final ByteBufAllocator alloc, final SearchResponse msg) {
        // The array is sized from the map so that each entry fills exactly one slot. Slots follow
        // the map's iteration order.
        final ByteBuf[] attributes = new ByteBuf[msg.attributes().size()];
        int index = 0;
        for (final Map.Entry<String, List<String>> entry : msg.attributes().entrySet()) {
            final ByteBuf attName = Asn1.writeString(alloc, entry.getKey());
            // Each attribute becomes a container holding its name and a set of its values.
            final ByteBuf attValue = Asn1.writeSet(alloc, attributes(alloc, entry.getValue()));
            attributes[index++] = Asn1.writeContainer(alloc, attName, attValue);
        }
        final ByteBuf content = Asn1.writeApplication(36, alloc,
                Asn1.writeString(alloc, msg.objectName()),
                Asn1.writeContainer(alloc, attributes));
        return Asn1.writeContainer(alloc, Asn1.writeInteger(alloc, msg.messageId()), content);
    }

    /**
     * Encodes each value as a string, preserving list order. An empty list gives an empty array
     * and therefore an empty set.
     */
    private ByteBuf[] attributes(final ByteBufAllocator alloc, final List<String> list) {
        final ByteBuf[] set = new ByteBuf[list.size()];
        for (int i = 0; i < set.length; i++) {
            set[i] = Asn1.writeString(alloc, list.get(i));
        }
        return set;
    }

    /**
     * The boolean result is turned into a bind result code: true writes BindResult.SUCCESS's
     * value, and false writes BindResult.FAILURE's value.
     */
    private ByteBuf bindResponse(final ByteBufAllocator alloc, final BindResponse msg) {
        // application class
        final ByteBuf content = Asn1.writeApplication(33, alloc,
                Asn1.writeEnum(alloc, (msg.result() ? BindResult.SUCCESS : BindResult.FAILURE).getValue()),
                Asn1.writeString(alloc, null),
                Asn1.writeString(alloc, null));
        return Asn1.writeContainer(alloc, Asn1.writeInteger(alloc, msg.messageId()), content);
    }
}

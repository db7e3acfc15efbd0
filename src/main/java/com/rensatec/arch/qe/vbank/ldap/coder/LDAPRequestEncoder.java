/*
 * Serialises request objects into BER-encoded LDAP messages, the reverse of the decoder. encode
 * picks a builder by the request's runtime class. Each builder encodes the operation fields and
 * wraps them in the operation's application tag with Asn1.writeApplication. It then wraps the
 * message id, the operation and, except for bind, the controls in the outer SEQUENCE. Buffers come
 * from the channel's allocator and are joined as composite components. It has no fields, so one
 * instance can serve every channel.
 */
package com.rensatec.arch.qe.vbank.ldap.coder;

import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1;
import com.rensatec.arch.qe.vbank.ldap.domain.BindRequest;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapAndFilter;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapEqFilter;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapFilter;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapModification;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapPresentFilter;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapRequest;
import com.rensatec.arch.qe.vbank.ldap.domain.ModifyRequest;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchRequest;
import com.rensatec.arch.qe.vbank.ldap.domain.UnbindRequest;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.CharsetUtil;

import java.util.List;

@ChannelHandler.Sharable
public class LDAPRequestEncoder extends MessageToMessageEncoder<LdapRequest> {

    @Override
    protected void encode(ChannelHandlerContext ctx, LdapRequest msg, List<Object> out) throws Exception {
        // A request of any other class adds nothing to out.
        if (msg instanceof BindRequest) {
            out.add(bindRequest(ctx.alloc(), (BindRequest)msg));
        } else if (msg instanceof UnbindRequest) {
            out.add(unbindRequest(ctx.alloc(), (UnbindRequest)msg));
        } else if (msg instanceof SearchRequest) {
            out.add(searchRequest(ctx.alloc(), (SearchRequest)msg));
        } else if (msg instanceof ModifyRequest) {
            out.add(modifyRequest(ctx.alloc(), (ModifyRequest)msg));
        }
    }

    private ByteBuf modifyRequest(ByteBufAllocator alloc, ModifyRequest msg) {
        // application 0x26: modify request
        ByteBuf content = Asn1.writeApplication(0x26, alloc, Asn1.writeString(alloc, msg.baseObject()), ldapModifications(alloc, msg.modifications()));
        // writeApplication turns 0x26 into tag 0x66. With no controls the controls buffer is
        // empty, so the SEQUENCE then holds only the id and the operation.
        return Asn1.writeContainer(alloc, Asn1.writeInteger(alloc, msg.messageId()), content, controls(alloc, msg.controls()));
    }

    /**
     * Builds SEQUENCE OF SEQUENCE { ENUMERATED operation, SEQUENCE { attribute, SET OF values } },
     * the layout that the decoder's modifyRequest reads. An empty list gives 30 00.
     */
    private ByteBuf ldapModifications(ByteBufAllocator alloc, List<LdapModification> modifications) {
        CompositeByteBuf composite = alloc.compositeBuffer();
        for (LdapModification modification : modifications) {
            CompositeByteBuf modBuff = alloc.compositeBuffer();
            modBuff.addComponent(true, Asn1.writeEnum(alloc, modification.type().getValue()));
            modBuff.addComponent(true, Asn1.writeContainer(alloc, Asn1.writeString(alloc, modification.attribute()),
                    Asn1.writeSet(alloc, modification.values())));
            composite.addComponent(true, Asn1.writeSequence(alloc, modBuff));
        }
        return Asn1.writeSequence(alloc, composite);
    }

    private ByteBuf unbindRequest(ByteBufAllocator alloc, UnbindRequest msg) {
        // application 0x02: unbind request
        ByteBuf content = Asn1.writeApplication(0x02, alloc);
        // writeApplication with no contents yields 42 00, so the message is the id, that empty
        // operation and the controls.
        return Asn1.writeContainer(alloc, Asn1.writeInteger(alloc, msg.messageId()), content, controls(alloc, msg.controls()));
    }

    /**
     * An empty list returns the shared empty buffer, so no [0] element is written at all, and the
     * decoder reads that back as an empty list. Otherwise each control becomes a SEQUENCE holding
     * only its string, under tag 0xA0.
     */
    private ByteBuf controls(ByteBufAllocator alloc, List<String> controls) {
        if (controls.isEmpty()) {
            return Unpooled.EMPTY_BUFFER;
        }
        ByteBuf[] set = new ByteBuf[controls.size()];
        for (int i = 0; i < set.length; i++) {
            set[i] = Asn1.writeContainer(alloc, Asn1.writeString(alloc, controls.get(i)));
        }
        ByteBuf controlBuff = alloc.compositeBuffer().addComponents(true, set);
        ByteBuf pre = alloc.buffer();
        pre.writeByte(0xa0);
        // Measured after the Control SEQUENCEs are joined, so the length includes their headers.
        Asn1.writeSize(pre, controlBuff.readableBytes());

        CompositeByteBuf buff = alloc.compositeBuffer();
        buff.addComponent(true, pre);
        buff.addComponent(true, controlBuff);
        return buff;
    }

    /**
     * Writes the password as raw UTF-8 bytes in a primitive [0] element (0x80) with no inner
     * string header. This is the form the decoder takes as simple authentication.
     */
    private ByteBuf bindRequest(ByteBufAllocator alloc, BindRequest msg) {
        // application 0x20: bind request, context 0: simple authentication
        ByteBuf content = Asn1.writeApplication(0x20, alloc, Asn1.writeInteger(alloc, msg.version()),
                Asn1.writeString(alloc, msg.name()),
                Asn1.writeContext(alloc, (byte) 0, Unpooled.wrappedBuffer(msg.passwd().getBytes(CharsetUtil.UTF_8))));
        // Unlike the other requests, no controls element follows the bind operation.
        return Asn1.writeContainer(alloc, Asn1.writeInteger(alloc, msg.messageId()), content);
    }

    /**
     * The field order must match the decoder's searchRequest, which reads them in this same
     * sequence.
     */
    private ByteBuf searchRequest(ByteBufAllocator alloc, SearchRequest msg) {
        // application 0x23: search request
        ByteBuf content = Asn1.writeApplication(0x23, alloc,
                Asn1.writeString(alloc, msg.baseObject()),
                Asn1.writeEnum(alloc, msg.scope().getValue()),
                Asn1.writeEnum(alloc, msg.derefAliases().getValue()),
                Asn1.writeInteger(alloc, msg.sizeLimit()),
                Asn1.writeInteger(alloc, msg.timeLimit()),
                Asn1.writeBoolean(alloc, msg.typesOnly()),
                filter(alloc, msg.filter()),
                attributes(alloc, msg.attributes()));

        return Asn1.writeContainer(alloc, Asn1.writeInteger(alloc, msg.messageId()), content, controls(alloc, msg.controls()));
    }

    /**
     * Each name becomes an OCTET STRING inside one SEQUENCE. An empty list still writes 30 00,
     * which the decoder needs because it always reads that SEQUENCE.
     */
    private ByteBuf attributes(ByteBufAllocator alloc, List<String> attributes) {
        CompositeByteBuf composite = alloc.compositeBuffer();
        attributes.forEach(att -> composite.addComponent(true, Asn1.writeString(alloc, att)));
        return Asn1.writeSequence(alloc, composite);
    }

    /**
     * Mirrors the decoder's filter. The type passed already holds the constructed bit and
     * writeContext adds 0x80, so 0x23, 0x07 and 0x20 become 0xA3, 0x87 and 0xA0.
     */
    private ByteBuf filter(ByteBufAllocator alloc, LdapFilter filter) {
        if (filter instanceof LdapEqFilter) {
            LdapEqFilter eqf = (LdapEqFilter)filter;
            return Asn1.writeContext(alloc, (byte) 0x23, Asn1.writeString(alloc, eqf.attribute()), Asn1.writeString(alloc, eqf.value()));
        } else if (filter instanceof LdapPresentFilter) {
            LdapPresentFilter prf = (LdapPresentFilter)filter;
            // A present filter carries the attribute's UTF-8 bytes directly as its element
            // content, with no OCTET STRING tag.
            ByteBuf buffer = alloc.buffer();
            buffer.writeCharSequence(prf.attribute(), CharsetUtil.UTF_8);
            return Asn1.writeContext(alloc, (byte) 0x07, buffer);
        } else if (filter instanceof LdapAndFilter) {
            LdapAndFilter andf = (LdapAndFilter)filter;
            ByteBuf[] data = new ByteBuf[andf.filters().size()];
            // Children are encoded by recursion in list order, so nested and filters produce
            // nested context elements.
            for (int i = 0; i < data.length; i++) {
                data[i] = filter(alloc, andf.filters().get(i));
            }
            return Asn1.writeContext(alloc, (byte) 0x20, data);
        } else {
            throw new IllegalArgumentException("Unsupported filter " + filter.getClass());
        }
    }
}

/*
 * Turns one LDAP message held in a Netty buffer into a request object, using the Asn1 readers.
 * decode reads the outer SEQUENCE, the message id, the protocol operation and then the optional
 * controls, in that wire order, and dispatches on the operation's application number. Each private
 * builder consumes the operation's slice field by field. A tag, length, version or operation that
 * it does not accept throws an exception. It has no fields, so one instance can serve every
 * channel, as its Sharable mark declares.
 */
package com.rensatec.arch.qe.vbank.ldap.coder;

import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1;
import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1Application;
import com.rensatec.arch.qe.vbank.ldap.asn1.Asn1Context;
import com.rensatec.arch.qe.vbank.ldap.domain.BindRequest;
import com.rensatec.arch.qe.vbank.ldap.domain.DereferencingAliases;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapAndFilter;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapEqFilter;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapFilter;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapModification;
import com.rensatec.arch.qe.vbank.ldap.domain.LdapPresentFilter;
import com.rensatec.arch.qe.vbank.ldap.domain.ModifyRequest;
import com.rensatec.arch.qe.vbank.ldap.domain.ModifyType;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchRequest;
import com.rensatec.arch.qe.vbank.ldap.domain.SearchScope;
import com.rensatec.arch.qe.vbank.ldap.domain.UnbindRequest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.Collections;
import java.util.List;

@ChannelHandler.Sharable
public class LDAPRequestDecoder extends MessageToMessageDecoder<ByteBuf> {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf byteBuf, List<Object> out) throws Exception {
        // size throws if fewer bytes are readable than the declared length, so whole messages must
        // already be framed before this handler.
        ByteBuf ldapMessage = Asn1.readSequence(byteBuf);
        int messageId = Asn1.readInteger(ldapMessage);
        // Application types keep the constructed bit: bind 0x60 reads as 0x20, unbind 0x42 as
        // 0x02, abandon 0x50 as 0x10, search 0x63 as 0x23 and modify 0x66 as 0x26.
        Asn1Application application = Asn1.readApplication(ldapMessage);
        // Controls follow the operation on the wire, so they can only be read after
        // readApplication has sliced past it.
        List<String> controls = controls(ldapMessage);
        if (application.type() == 0x20) { // bind request
            out.add(bindRequest(messageId, application.data()));
        } else if (application.type() == 0x10) { // abandon request
            // Abandon adds nothing to out and closes the connection.
            ctx.close();
        } else if (application.type() == 0x02) { // unbind request
            out.add(unbindRequest(messageId, controls));
        } else if (application.type() == 0x23) { // search request
            out.add(searchRequest(messageId, application.data(), controls));
        } else if (application.type() == 0x26) { // modify request
            out.add(modifyRequest(messageId, application.data(), controls));
        } else {
            throw new IllegalStateException("Unsuported ldap operation " + application.type());
        }
    }

    /**
     * Returns an empty list when nothing follows the operation. Otherwise it requires the
     * constructed [0] tag 0xA0 and reads every Control SEQUENCE inside it.
     */
    private List<String> controls(ByteBuf ldapMessage) {
        if (!ldapMessage.isReadable()) {
            return Collections.emptyList();
        }
        byte ctrl = ldapMessage.readByte();
        Preconditions.checkArgument(ctrl == (byte) 0xa0, "Expected control type, found " + ctrl);
        ImmutableList.Builder<String> builder = ImmutableList.builder();

        int size = Asn1.size(ldapMessage);
        ByteBuf controls = ldapMessage.readSlice(size);
        while (controls.isReadable()) {
            // Only the first OCTET STRING of each Control sequence is kept. The rest of that
            // sequence is dropped.
            ByteBuf sequence = Asn1.readSequence(controls);
            String value = Asn1.readString(sequence);
            builder.add(value);
        }
        return builder.build();
    }

    /**
     * Reads the object name, then a SEQUENCE of changes. Each change is a SEQUENCE of an
     * ENUMERATED operation and a SEQUENCE holding the attribute name and a SET of values. An empty
     * change list gives an empty immutable list.
     */
    private ModifyRequest modifyRequest(int messageId, ByteBuf data, List<String> controls) {
        String baseObject = Asn1.readString(data);
        ByteBuf content = Asn1.readSequence(data);
        ImmutableList.Builder<LdapModification> builder = ImmutableList.builder();
        while (content.isReadable()) {
            ByteBuf modification = Asn1.readSequence(content);
            ModifyType type = Asn1.readEnum(modification, ModifyType.class);
            ByteBuf item = Asn1.readSequence(modification);
            String attribute = Asn1.readString(item);
            List<String> values = Asn1.readStringSet(item);
            builder.add(new LdapModification(type, attribute, values));
        }
        return new ModifyRequest(messageId, baseObject, builder.build(), controls);
    }

    /**
     * Fields are read strictly in wire order. The filter is a single context element, and the
     * attribute list is a trailing SEQUENCE of strings.
     */
    private SearchRequest searchRequest(int messageId, ByteBuf data, List<String> controls) {
        String baseObject = Asn1.readString(data);
        SearchScope scope = Asn1.readEnum(data, SearchScope.class);
        DereferencingAliases derefAliases = Asn1.readEnum(data, DereferencingAliases.class);
        int sizeLimit = Asn1.readInteger(data);
        int timeLimit = Asn1.readInteger(data);
        boolean typesOnly = Asn1.readBoolean(data);
        LdapFilter filter = filter(Asn1.readContext(data));
        List<String> attributes = attributes(data);
        return new SearchRequest(messageId, baseObject, scope, derefAliases, sizeLimit, timeLimit, typesOnly, filter, attributes, controls);
    }

    private List<String> attributes(ByteBuf data) {
        ImmutableList.Builder<String> list = ImmutableList.builder();
        ByteBuf attributes = Asn1.readSequence(data);
        while (attributes.isReadable()) {
            list.add(Asn1.readString(attributes));
        }
        return list.build();
    }

    /**
     * Context types keep the constructed bit: equality 0xA3 reads as 0x23, present 0x87 as 0x07
     * and and 0xA0 as 0x20.
     */
    private LdapFilter filter(Asn1Context context) {
        if (context.type() == 0x23) { // equality filter
            // Java evaluates arguments left to right, so the first OCTET STRING becomes the
            // attribute and the second becomes the value.
            return new LdapEqFilter(Asn1.readString(context.data()), Asn1.readString(context.data()));
        } else if (context.type() == 0x07) { // present filter
            // A present filter is primitive: its whole content is the attribute name, with no
            // inner string tag.
            return new LdapPresentFilter(context.data().toString(CharsetUtil.UTF_8));
        } else if (context.type() == 0x20) { // and filter
            ImmutableList.Builder<LdapFilter> buider = ImmutableList.builder();
            // Each child is itself a context element, possibly another and filter, and recursion
            // decodes it until the slice is used up. An empty and gives an empty list.
            while (context.data().isReadable()) {
                buider.add(filter(Asn1.readContext(context.data())));
            }
            return new LdapAndFilter(buider.build());
        } else {
            throw new IllegalStateException("Unsuported filter type " + context.type());
        }
    }

    private UnbindRequest unbindRequest(int messageId, List<String> controls) {
        return new UnbindRequest(messageId, controls);
    }

    /**
     * Accepts only version 3 and only simple authentication, which is context [0] with tag 0x80.
     * Its raw content is taken as the UTF-8 password.
     */
    private BindRequest bindRequest(int messageId, ByteBuf data) {
        int version = Asn1.readInteger(data);
        Preconditions.checkArgument(version == 3, "Unsuported bindReqesut version " + version);
        String name = Asn1.readString(data);
        Asn1Context authContext = Asn1.readContext(data);
        if (authContext.type() == 0) { // simple authentication
            return new BindRequest(messageId, version, name, authContext.data().toString(CharsetUtil.UTF_8));
        } else {
            throw new IllegalStateException("Unsuported auth type " + authContext.type());
        }
    }
}

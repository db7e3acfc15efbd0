/*
 * Builds the pipeline of a backend LDAP proxy channel: inbound bytes are framed first, then
 * decoded into LDAP responses and finally turned into service responses, while outgoing requests
 * pass through the request encoder.
 */
package com.rensatec.arch.qe.vbank.ldap.proxy;

import com.rensatec.arch.qe.vbank.ldap.Asn1FrameDecoder;
import com.rensatec.arch.qe.vbank.ldap.coder.LDAPRequestEncoder;
import com.rensatec.arch.qe.vbank.ldap.coder.LDAPResponseDecoder;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;

import io.netty.channel.Channel;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class LdapProxyChannelInitializer implements ProxyChannelInitializer {

    private final LDAPRequestEncoder ldapRequestEncoder;

    private final LDAPResponseDecoder ldapResponseDecoder;

    @Override
    public void init(final Channel channel) {
        channel.pipeline().addLast(new Asn1FrameDecoder(1024000));
        channel.pipeline().addLast(this.ldapRequestEncoder);
        channel.pipeline().addLast(this.ldapResponseDecoder);
        // Created per channel because it stores that channel's frontend channel; the encoder and
        // decoder above are the same injected instances for every channel.
        channel.pipeline().addLast(new LDAPServiceResponseDecoder());
    }

    @Override
    public boolean channelAffined() {
        return true;
    }

}

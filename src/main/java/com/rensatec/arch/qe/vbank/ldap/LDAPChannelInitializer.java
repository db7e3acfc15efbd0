/*
 * Builds the server-side pipeline of an LDAP channel. Inbound bytes are cut into BER frames,
 * decoded to LDAP requests and then to service requests. Outbound service responses are encoded to
 * LDAP responses and then to bytes. The shared service and session handlers go to the base class,
 * and this class adds only the LDAP codec handlers.
 */
package com.rensatec.arch.qe.vbank.ldap;

import com.rensatec.arch.qe.vbank.VBankConfig;
import com.rensatec.arch.qe.vbank.channel.DecodeSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.InjectSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.ServiceRequestHandler;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.ldap.coder.LDAPRequestDecoder;
import com.rensatec.arch.qe.vbank.ldap.coder.LDAPResponseEncoder;
import com.rensatec.arch.qe.vbank.ldap.coder.LDAPServiceRequestDecoder;
import com.rensatec.arch.qe.vbank.ldap.coder.LDAPServiceResponseEncoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;

import javax.inject.Inject;

public class LDAPChannelInitializer extends VBankChannelInitializer {
	
	private final LDAPRequestDecoder ldapRequestDecoder;
	private final LDAPResponseEncoder ldapResponseEncoder;
	private final LDAPServiceRequestDecoder ldapServiceRequestDecoder;
	private final LDAPServiceResponseEncoder ldapServiceResponseEncoder;
	
	@Inject
	public LDAPChannelInitializer(
			VBankConfig config, 
			ServiceRequestHandler serviceRequestHandler,
			DecodeSessionDataHandler decodeSessionDataHandler,
			InjectSessionDataHandler injectSessionDataHandler,
			LDAPRequestDecoder ldapRequestDecoder,
			LDAPResponseEncoder ldapResponseEncoder,
			LDAPServiceRequestDecoder ldapServiceRequestDecoder,
			LDAPServiceResponseEncoder ldapServiceResponseEncoder
		) {
		super(config, serviceRequestHandler, decodeSessionDataHandler, injectSessionDataHandler);
		this.ldapRequestDecoder=ldapRequestDecoder;
		this.ldapResponseEncoder=ldapResponseEncoder;
		this.ldapServiceRequestDecoder=ldapServiceRequestDecoder;
		this.ldapServiceResponseEncoder=ldapServiceResponseEncoder;
	}

	@Override
	protected void initChannel(String namespace, String backend, SocketChannel ch,ChannelHandlerContext ctx) {
		// A new frame decoder is made for each channel because it buffers partial frames for one
		// connection. Netty rejects frames longer than 1024000 bytes.
		ch.pipeline().addLast(new Asn1FrameDecoder(1024000));
		// Outbound writes pass handlers from tail to head, so a service response is encoded first
		// by ldapServiceResponseEncoder and then by ldapResponseEncoder. Inbound order is frame
		// decoder, ldapRequestDecoder, then ldapServiceRequestDecoder.
		ch.pipeline().addLast(this.ldapResponseEncoder);
		ch.pipeline().addLast(this.ldapRequestDecoder);
		ch.pipeline().addLast(this.ldapServiceRequestDecoder);
		ch.pipeline().addLast(this.ldapServiceResponseEncoder);
	}
	
	
	
}

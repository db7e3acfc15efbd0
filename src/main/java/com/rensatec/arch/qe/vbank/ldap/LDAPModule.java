/*
 * Registers LDAP with Guice by adding one singleton entry under the key "ldap" to each of four map
 * bindings: server channel initializer, operation decoder, proxy channel initializer and scheme
 * resolver. Other modules can fill the same maps under their own keys; by default Guice refuses
 * two bindings of one key.
 */
package com.rensatec.arch.qe.vbank.ldap;

import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.ldap.proxy.LdapProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.ldap.stub.LDAPOperationStubDecoder;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.proxy.ProtocolSchemalResolver;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;

import javax.inject.Singleton;

public class LDAPModule extends AbstractModule{

	public static final String PROTOCOL_NAME="ldap";
	
	@Override
	protected void configure() {
		MapBinder.newMapBinder(binder(), String.class, VBankChannelInitializer.class).addBinding(LDAPModule.PROTOCOL_NAME).to(LDAPChannelInitializer.class).in(Singleton.class);

		// TypeLiteral is needed because the value type OperationDecoder<?> is generic and has no
		// Class literal of its own.
		MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {}, new TypeLiteral<OperationDecoder<?>>() {}).addBinding(LDAPModule.PROTOCOL_NAME).to(LDAPOperationStubDecoder.class).in(Singleton.class);
		
		MapBinder.newMapBinder(binder(), String.class, ProxyChannelInitializer.class).addBinding(LDAPModule.PROTOCOL_NAME).to(LdapProxyChannelInitializer.class).in(Singleton.class);
		MapBinder.newMapBinder(binder(), String.class, ProtocolSchemalResolver.class).addBinding(LDAPModule.PROTOCOL_NAME).to(LdapProtocolSchemalResolver.class).in(Singleton.class);
	}

}

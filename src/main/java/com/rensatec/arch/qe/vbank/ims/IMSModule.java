/*
 * Guice module that registers IMS under the key "ims" in the shared per-protocol maps for the
 * client factory, server channel initializer, stub operation decoder, proxy channel initializer
 * and schema resolver. It also installs the contracts module. It adds three host contract parsers
 * keyed nacarHost, apxHost and asoHost. It binds the IMS request decoder and response data encoder
 * as singletons and exposes the client id prefix through one IMSConfig instance.
 */
package com.rensatec.arch.qe.vbank.ims;

import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.common.host.contract.apx.HostIMSContractAPXParser;
import com.rensatec.arch.qe.vbank.common.host.contract.aso.HostIMSContractASOParser;
import com.rensatec.arch.qe.vbank.common.host.contract.nacar.HostIMSContractNacarParser;
import com.rensatec.arch.qe.vbank.contract.ContractParser;
import com.rensatec.arch.qe.vbank.contract.ContractsModule;
import com.rensatec.arch.qe.vbank.ims.coder.IMSRequestDecoder;
import com.rensatec.arch.qe.vbank.ims.coder.IMSResponseDataEncoder;
import com.rensatec.arch.qe.vbank.ims.proxy.IMSClientFactory;
import com.rensatec.arch.qe.vbank.ims.proxy.IMSProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.ims.stub.IMSOperationStubDecoder;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.proxy.ProtocolSchemalResolver;
import com.rensatec.arch.qe.vbank.proxy.client.ClientFactory;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;

import javax.inject.Singleton;

public class IMSModule extends AbstractModule{

	/**
	 * Key for every protocol map entry here; by default a MapBinder rejects a second binding under
	 * the same key.
	 */
	public static final String PROTOCOL_NAME = "ims";

	private final String clientIdPrefix;
	
	public IMSModule() {
		// Leaves the prefix null, and that null is what IMSConfig will carry.
		this(null);
	}
	
	public IMSModule(String clientIdPrefix) {
		this.clientIdPrefix=clientIdPrefix;
	}

	@Override
	protected void configure() {
		install(new ContractsModule());


		// newMapBinder called with the same key and value types returns the same map binder, so
		// protocol modules add entries to one shared map.
		MapBinder.newMapBinder(binder(), String.class, ClientFactory.class)
		.addBinding(IMSModule.PROTOCOL_NAME).to(IMSClientFactory.class).in(Singleton.class);

		MapBinder.newMapBinder(binder(), String.class,VBankChannelInitializer.class)
		.addBinding(IMSModule.PROTOCOL_NAME).to(IMSChannelInitializer.class).in(Singleton.class);

		// TypeLiterals keep the wildcard generic, so this binds Map<String, OperationDecoder<?>>
		// rather than a raw map type.
		MapBinder.newMapBinder(binder(), new TypeLiteral<String>(){}, new TypeLiteral<OperationDecoder<?>>(){})
		.addBinding(IMSModule.PROTOCOL_NAME).to(IMSOperationStubDecoder.class).in(Singleton.class);

		MapBinder.newMapBinder(binder(), String.class, ProxyChannelInitializer.class)
		.addBinding(IMSModule.PROTOCOL_NAME).to(IMSProxyChannelInitializer.class).in(Singleton.class);
		
		MapBinder.newMapBinder(binder(), String.class,ProtocolSchemalResolver.class)
		.addBinding(IMSModule.PROTOCOL_NAME).to(IMSProtocolSchemalResolver.class).in(Singleton.class);
		
		bind(IMSRequestDecoder.class).in(Singleton.class);
		bind(IMSResponseDataEncoder.class).in(Singleton.class);
		
		// Each of these three calls reopens the same ContractParser map and adds one more key.
		MapBinder.newMapBinder(binder(), new TypeLiteral<String>(){},new TypeLiteral<ContractParser<?>>(){})
		.addBinding("nacarHost").to(HostIMSContractNacarParser.class).in(Singleton.class);

		MapBinder.newMapBinder(binder(), new TypeLiteral<String>(){},new TypeLiteral<ContractParser<?>>(){})
		.addBinding("apxHost").to(HostIMSContractAPXParser.class).in(Singleton.class);
		
		MapBinder.newMapBinder(binder(), new TypeLiteral<String>(){},new TypeLiteral<ContractParser<?>>(){})
		.addBinding("asoHost").to(HostIMSContractASOParser.class).in(Singleton.class);
		
		// One IMSConfig instance is injected everywhere it is requested.
		bind(IMSConfig.class).toInstance(new IMSConfig(clientIdPrefix));
	}
}

/*
 * Registers the MQ protocol with Guice: under the key mq it adds the channel initializer, the stub
 * operation decoder and the proxy channel initializer to their protocol-keyed map bindings, and it
 * adds three host contract parsers keyed by host type. Every binding is a singleton.
 */
package com.rensatec.arch.qe.vbank.mq;

import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;
import com.rensatec.arch.qe.vbank.common.host.contract.apx.HostIMSContractAPXParser;
import com.rensatec.arch.qe.vbank.common.host.contract.aso.HostIMSContractASOParser;
import com.rensatec.arch.qe.vbank.common.host.contract.nacar.HostIMSContractNacarParser;
import com.rensatec.arch.qe.vbank.contract.ContractParser;
import com.rensatec.arch.qe.vbank.mq.proxy.MQProxyChannelInitializer;
import com.rensatec.arch.qe.vbank.mq.stub.MQOperationStubDecoder;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;

import javax.inject.Singleton;

public class MQModule extends AbstractModule {

    public static final String PROTOCOL_NAME = "mq";

    @Override
    protected void configure() {
        // Map bindings from several modules with the same key and value types merge into one
        // injected map, so each protocol module contributes its own entry; a duplicate key fails
        // at injector creation unless duplicates are permitted.
        MapBinder.newMapBinder(binder(), String.class, VBankChannelInitializer.class)
                .addBinding(PROTOCOL_NAME).to(MQChannelInitializer.class).in(Singleton.class);

        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {
        }, new TypeLiteral<OperationDecoder<?>>() {
        }).addBinding(PROTOCOL_NAME).to(MQOperationStubDecoder.class).in(Singleton.class);

        MapBinder.newMapBinder(binder(), String.class, ProxyChannelInitializer.class)
                .addBinding(PROTOCOL_NAME).to(MQProxyChannelInitializer.class).in(Singleton.class);

        // The three parser entries share one map of contract parsers, keyed nacarHost, apxHost and
        // asoHost.
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {
        }, new TypeLiteral<ContractParser<?>>() {
        }).addBinding("nacarHost").to(HostIMSContractNacarParser.class).in(Singleton.class);
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {
        }, new TypeLiteral<ContractParser<?>>() {
        }).addBinding("apxHost").to(HostIMSContractAPXParser.class).in(Singleton.class);
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {
        }, new TypeLiteral<ContractParser<?>>() {
        }).addBinding("asoHost").to(HostIMSContractASOParser.class).in(Singleton.class);
    }
}

/*
 * Keeps contracts in nested concurrent maps keyed by namespace, backend and a random UUID, and
 * follows namespace and backend lifecycle events to add or drop those maps. create needs both
 * levels to exist already and a parser registered for the contract type. findContract returns the
 * first stored contract whose operation matches the request.
 */
package com.rensatec.arch.qe.vbank.contract;

import com.rensatec.arch.qe.vbank.IdResource;
import com.rensatec.arch.qe.vbank.request.OperationRequest;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;

import io.netty.buffer.ByteBuf;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;

public class DefaultContracts implements Contracts {

	private final Map<String,Map<String,Map<UUID,Contract<?,?,?>>>> values = Maps.newConcurrentMap();
	private final Map<String,ContractParser<?>> protocolContractParser;
	
	@Inject
	public DefaultContracts(Map<String,ContractParser<?>> protocolContractParser) {
		this.protocolContractParser=protocolContractParser;
	}
	
	@Override
	public IdResource<Contract<?, ?, ?>> create(String namespaceName, String backendName, String contractType, ByteBuf content) {
		Map<String, Map<UUID, Contract<?, ?, ?>>> namespace = values.get(namespaceName);
		if(namespace==null) return null;
		Map<UUID, Contract<?, ?, ?>> protocol = namespace.get(backendName);
		if(protocol==null) return null;
		ContractParser<?> parser = this.protocolContractParser.get(contractType);
		if(parser==null) return null;
		Contract<?,?,?> contract = parser.parse(content);
		if(contract!=null) {
			UUID uuid = UUID.randomUUID();
			IdResource<Contract<?, ?, ?>> resource = new IdResource<>(uuid.toString(),contract);
			protocol.put(uuid, contract);
			return resource;
		}
		return null;
	}

	@Override
	public <T extends Contract<?,?,?>> Optional<T> findContract(String namespaceName,String protocolName,OperationRequest request) {
		Map<String, Map<UUID, Contract<?, ?, ?>>> namespace = values.get(namespaceName);
		if(namespace==null) return Optional.empty();
		Map<UUID, Contract<?, ?, ?>> protocol = namespace.get(protocolName);
		if(protocol==null) return Optional.empty();
		// Iteration order of a concurrent hash map is unspecified, so when several contracts
		// match, which one is returned is not fixed.
		return protocol.values().stream().map(c->match(c,request)).filter(Predicates.notNull()).map(c->(T)c).findFirst();
	}
	
	private Contract<?,?,?> match(Contract<?,?,?> contract, OperationRequest request){
		return contract.matchRequest(new OperationServiceRequest(request))==null?null:contract;
	}
	
	@Override
	public void namespaceCreated(String name) {
		this.values.put(name, Maps.newConcurrentMap());
	}

	@Override
	public Future<Void> namespaceRemoved(String name, EventExecutor executor) {
		// Returning null from the remapping function removes the namespace entry.
		this.values.computeIfPresent(name, (k,v)->{
			v.keySet().forEach(protocol->{
				backendRemoved(name,protocol);
			});
			return null;
		});
		return executor.newSucceededFuture(null);
	}

	
	@Override
	public void backendCreated(String namespace, String protocol) {
		// The namespace must have been created first. Creating a backend again replaces it with a
		// fresh empty map, which drops its contracts.
		this.values.get(namespace).put(protocol, Maps.newConcurrentMap());
	}
	
	@Override
	public void backendRemoved(String namespace, String protocol) {
		this.values.computeIfPresent(namespace, (k,v)->{
			v.remove(protocol);
			return v;
		});
	}

}

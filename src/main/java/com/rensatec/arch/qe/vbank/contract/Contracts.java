/*
 * Stores contracts per namespace and backend, creating them from raw content by type and finding
 * them by matching an operation request. As a namespaced and backend-scoped resource, it is told
 * when those scopes are created or removed.
 */
package com.rensatec.arch.qe.vbank.contract;

import com.rensatec.arch.qe.vbank.IdResource;
import com.rensatec.arch.qe.vbank.backends.BackendScopedResource;
import com.rensatec.arch.qe.vbank.namespaces.NamespacedResource;
import com.rensatec.arch.qe.vbank.request.OperationRequest;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

public interface Contracts extends NamespacedResource,BackendScopedResource{

	IdResource<Contract<?, ?, ?>> create(String namespaceName, String protocolName, String contractType, ByteBuf content);
	
	<T extends Contract<?,?,?>> Optional<T> findContract(String namespaceName,String protocolName,OperationRequest request);

}

/*
 * Adapts a service request for a backend proxy; adapt narrows any request to T without a check and
 * hands it to adapt0.
 */
package com.rensatec.arch.qe.vbank.proxy.request;

import com.rensatec.arch.qe.vbank.proxy.BackendProxy;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

public interface ProxiedRequestAdapter<T extends ServiceRequest<?>> {
	
	T adapt0(T msg, BackendProxy backend);

	public default T adapt(ServiceRequest<?> msg, BackendProxy backend) {
		return adapt0((T)msg,backend);
	}

}

/*
 * Supplies a client channel to an endpoint as a future, given a timeout in milliseconds.
 */
package com.rensatec.arch.qe.vbank.proxy.client;

import com.simplyti.service.clients.Endpoint;
import com.simplyti.util.concurrent.Future;

public interface ProxyClientChannelFactory {

	Future<ProxyClientChannel> channel(Endpoint endpoint, long timeoutMillis);

}

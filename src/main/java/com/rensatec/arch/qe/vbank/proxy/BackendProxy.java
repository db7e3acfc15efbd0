/*
 * Resolved target that DefaultProxies caches per namespace and backend. It pairs the endpoint to
 * connect to with the backend URI and the options that apply.
 */
package com.rensatec.arch.qe.vbank.proxy;

import com.simplyti.service.clients.Endpoint;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class BackendProxy {

	@Getter
    private final Endpoint endpoint;

	@Getter
    private final String uri;

	@Getter
    private final BackendProxyOptions options;

    public BackendProxy(final Endpoint endpoint, final String uri, final BackendProxyOptions options) {
        this.endpoint = endpoint;
        this.uri = uri;
        this.options = options;
    }

}

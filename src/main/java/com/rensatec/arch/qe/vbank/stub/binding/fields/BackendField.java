/*
 * Resolves the protocol, host or port of a configured backend for the request being handled, so
 * stubs can build addresses that point at the right endpoint. The backend is found by the
 * namespace stored on the Netty channel and the key taken from the variable. The HTTP request
 * stored on the same channel supplies forwarded headers, which take precedence over the backend's
 * own settings.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Accessors(fluent = true)
public class BackendField implements ContextField {

    @Getter
    private String backendVariable;

    /**
     * Registry searched by namespace and key for the backend whose settings are read.
     */
    @Getter
    private Backends backends;

    /**
     * Channel attribute holding the HTTP request being handled; get reads it for forwarded headers
     * and the Host header.
     */
    public static final AttributeKey<HttpRequest> REQUEST_ATT = AttributeKey.valueOf("hostadapter.request");

    @Override
    public Any get(BindingContext bindingContext) {
        // backendVariable has the form "<backend key>.<property>"
        String[] values = backendVariable.split("\\.");
        // For "accounts.host" the key is "accounts" and the property is "host". A variable without
        // a dot fails here with an index exception, and parts after a second dot are ignored.
        String key = values[0];
        String property = values[1];
        HttpRequest request = bindingContext.ctx().channel().attr(REQUEST_ATT).get();
        String namespace = bindingContext.ctx().channel().attr(VBankCloud.NAMESPACE_ATT).get();
        Backend backend = backends.get(namespace, key);

        // An unknown backend for this namespace yields JSON null, while an unrecognized property
        // name passes a null string to Any.wrap.
        if (backend != null) {
            String value = getBackendProperty(backend, property, bindingContext, request);
            return Any.wrap(value);
        }
        return Any.wrapNull();
    }

    private String getBackendProperty(Backend backend, String property, BindingContext bindingContext, HttpRequest request) {

        // Only protocol, host and port are recognized; any other name gives null.
        switch (property) {
            case "protocol":
                return getProtocol(backend, request);
            case "host":
                return getHost(backend, bindingContext, request);
            case "port":
                return getPort(backend, request);
            default:
                return null;
        }

    }

    private String getProtocol(Backend backend, HttpRequest request) {
        // Precedence is the x-forwarded-proto header first. Next, soap backends use the request's
        // protocol name in lower case, so HTTP/1.1 gives "http". Then http backends pick https or
        // http by their ssl flag, and any other type is returned as the protocol.
        if (request.headers().contains("x-forwarded-proto")) {
            return request.headers().get("x-forwarded-proto");
        }
        if (backend.type().equals("soap")) {
            return request.protocolVersion().protocolName().toLowerCase();
        }
        if (backend.type().equals("http")) {
            return backend.ssl() ? "https" : "http";
        }
        return backend.type();
    }

    private String getHost(Backend backend, BindingContext bindingContext, HttpRequest request) {
        // Starts at localhost, which is replaced by the x-forwarded-host header or else the
        // backend's hostname, each with any port suffix removed.
        String hostname = "localhost";
        if (request.headers().contains("x-forwarded-host")) {
            hostname = host(request.headers().get("x-forwarded-host"));
        } else if (backend.hostname() != null) {
            hostname = host(backend.hostname());
        }
        // a local backend served on the same port takes the host the request was sent to
        if (hostname.equals("localhost")) {
            String originalHost = host(request.headers().get(HttpHeaderNames.HOST, hostname));
            InetSocketAddress localAddress = (InetSocketAddress) bindingContext.ctx().channel().localAddress();
            int originalPort = localAddress.getPort();
            // The Host header is used only when the channel's local port equals the backend's
            // configured port. For Host "api.test:8080" on local port 8080 the result is
            // "api.test", and without a Host header the current hostname is kept.
            if (Integer.valueOf(originalPort).equals(backend.port())) {
                String requestPort = ":" + originalPort;
                if (originalHost.endsWith(requestPort)) {
                    hostname = originalHost.replace(requestPort, "");
                } else {
                    hostname = originalHost;
                }
            }
        }
        return hostname;
    }

    /**
     * Cuts at the first colon, so "example:8443" becomes "example"; a value without a colon is
     * returned unchanged.
     */
    private String host(String hostValue) {
        int colonIdx = hostValue.indexOf(':');
        if (colonIdx == -1) {
            return hostValue;
        }
        return hostValue.substring(0, colonIdx);
    }

    private String getPort(Backend backend, HttpRequest request) {
        // Precedence is the x-forwarded-port header, then the backend's configured port, then 443
        // for type https and 80 otherwise. The type comparison here ignores case, unlike
        // getProtocol.
        if (request.headers().contains("x-forwarded-port")) {
            return request.headers().get("x-forwarded-port");
        }
        if (backend.port() != null) {
            return Integer.toString(backend.port());
        }
        if (backend.type().equalsIgnoreCase("https")) {
            return "443";
        }
        return "80";
    }

}

/*
 * Represents a SOAP stub operation keyed by path, operation name and HTTP method, and decides
 * whether an incoming SoapOperationRequest is the one it stands for; match0 returns the given
 * request on a match and null otherwise.
 */
package com.rensatec.arch.qe.vbank.soap.request;

import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;

import io.netty.handler.codec.http.HttpMethod;

import java.util.Map;
import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Fluent getters give path(), operation() and method(); equality and hash use only these three
 * fields, not Operation's state.
 */
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = false)
public class SoapOperation extends Operation<SoapOperationRequest> {

    @Getter private final String path;
    @Getter private final String operation;
    @Getter private final HttpMethod method;

    public SoapOperation(final String path, final String operation, final HttpMethod method) {
        super(SoapOperationRequest.class);
        this.path = path;
        this.operation = operation;
        this.method = method;
    }

    @Override
    protected ServiceRequest<?> match0(final Supplier<Map<String, Object>> sharedState, 
            final SoapOperationRequest operation, 
            final ServiceRequest<?> request) {
        // A request with no operation name is matched on path and HTTP method; one with a name is
        // matched on path and name, and its method is then ignored.
        if (operation.operation() == null) {
            if (this.path.equals(operation.path()) && operation.method().equals(this.method)) {
                return request;
            }
        } else {
            if (this.path.equals(operation.path()) && this.operation.equals(operation.operation())) {
                return request;
            }
        }
        return null;
    }

}

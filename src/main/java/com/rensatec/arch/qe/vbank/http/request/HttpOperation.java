/*
 * Decides whether an incoming HTTP operation request fits this operation by comparing the HTTP
 * method and then matching the path against a compiled pattern. A full match returns the service
 * request. If the pattern declares named path parameters, it returns a copy of the request whose
 * data gains a "path" entry holding the captured values. Any mismatch returns null.
 */
package com.rensatec.arch.qe.vbank.http.request;

import com.rensatec.arch.qe.vbank.operation.Operation;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.re2j.Matcher;
import com.jsoniter.any.Any;
import com.simplyti.service.api.builder.PathPattern;

import io.netty.handler.codec.http.HttpMethod;

import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Equality and hash use only the method and the path pattern, not the state held by the
 * superclass.
 */
@EqualsAndHashCode(callSuper=false)
public class HttpOperation extends Operation<HttpOperationRequest>{
    
    @Getter
    private final HttpMethod method;
    @Getter
    private final PathPattern pathPattern;
    
    public HttpOperation(HttpMethod method, PathPattern pathPattern) {
        super(HttpOperationRequest.class);
        this.method=method;
        this.pathPattern=pathPattern;
    }

    @Override
    protected ServiceRequest<?> match0(Supplier<Map<String,Object>> sharedState,HttpOperationRequest operation, ServiceRequest<?> request) {
        // The method check runs first, so the regex only runs for requests with the same verb.
        if(operation.method().equals(method)) {
            Matcher matcher = pathPattern.pattern().matcher(operation.path());
            if(matcher.matches()) {
                // With no named parameters, the original request is returned unchanged and no cast
                // is made.
                if(pathPattern.pathParamNameToGroup().isEmpty()) {
                    return request;
                }else {
                    // Maps each parameter name to the text of its capture group; for example, "id"
                    // mapped to group 1 with group 1 capturing "7" gives {"id":"7"}.
                    Map<String,String> path = pathPattern.pathParamNameToGroup().entrySet().stream()
                        .map(entry->Maps.immutableEntry(entry.getKey(), matcher.group(entry.getValue())))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    // From here on the request must be an HttpServiceRequest, or the cast throws
                    // ClassCastException.
                    HttpServiceRequest httpRequest=(HttpServiceRequest) request;
                    // Guava's builder throws IllegalArgumentException on build if the existing
                    // data already has a "path" key.
                    ImmutableMap<String, Any> data = ImmutableMap.<String,Any>builder().putAll(request.data().asMap()).put("path",Any.wrap(path)).build();
                    // Only the data changes; the start instant, the operation request and the same
                    // Netty message are carried over.
                    return new HttpServiceRequest(request.startInstant(), request.operationRequest(), Any.wrap(data), httpRequest.request());
                }
            }else {
                return null;
            }
        }else {
            return null;
        }
    }

}

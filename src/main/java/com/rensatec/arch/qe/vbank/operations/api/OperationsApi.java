/*
 * Exposes a GET endpoint that returns the operation counters for one backend of a namespace as a
 * JSON list. The handler reads the counter map from the injected Operations store. It copies each
 * key's fields into a map, adds a "count" entry and sends the list.
 */
package com.rensatec.arch.qe.vbank.operations.api;

import com.rensatec.arch.qe.vbank.operation.OperationCounter;
import com.rensatec.arch.qe.vbank.operation.Operations;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.any.Any;
import com.simplyti.service.api.builder.ApiBuilder;
import com.simplyti.service.api.builder.ApiProvider;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class OperationsApi implements ApiProvider {

    private final Operations operations;

    @Override
    public void build(ApiBuilder builder) {
        builder.when().get("/api/namespaces/{namespace}/backends/{backend}/operations")
            .then(ctx -> {
                // The third lookup argument is always the literal "default" and never comes from
                // the request.
                Map<Any, OperationCounter> operationsMap = operations.get(ctx.pathParam("namespace"), ctx.pathParam("backend"), "default");
                // Guava's ImmutableMap builder throws IllegalArgumentException on duplicate keys,
                // so a key whose fields already contain "count" fails the whole request.
                List<Map<String, com.jsoniter.any.Any>> list = operationsMap.entrySet().stream().map(entry -> ImmutableMap.<String, com.jsoniter.any.Any>builder()
                        .putAll(entry.getKey().asMap())
                        .put("count", com.jsoniter.any.Any.wrap(entry.getValue().counter()))
                        .build()).collect(Collectors.toList());
                ctx.send(list);
            });    
    }

}

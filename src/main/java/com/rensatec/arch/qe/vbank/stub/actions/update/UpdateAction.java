/*
 * Holds one update clause: a fixed map from field name to a context field whose value is resolved
 * per request.
 */
package com.rensatec.arch.qe.vbank.stub.actions.update;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public class UpdateAction {

    /**
     * Update these data in the collection
     */
    private final Map<String, ContextField> update;

}

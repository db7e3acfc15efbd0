/*
 * Reads one value from a context field and wraps it as a single-entry JSON object keyed by the
 * target name, so a binding places a looked-up value under one property.
 */
package com.rensatec.arch.qe.vbank.stub.binding;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import java.util.Collections;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class PropertyBinding implements Binding {

    @Getter
    private final ContextField source;
    @Getter
    private final String target;

    @Override
    public Any bind(BindingContext ctx) {
        Any value = source.get(ctx);
        // An INVALID value means the lookup found nothing, and the binding then yields JSON null
        // instead of an object holding that entry.
        if (value.valueType() != ValueType.INVALID) {
            return Any.wrap(Collections.singletonMap(target, value));
        }
        return Any.wrapNull();
    }
}

/*
 * Nests the result of another binding under one property name, giving a single-entry object; the
 * inner result is wrapped as it comes, with no check for null or invalid values.
 */
package com.rensatec.arch.qe.vbank.stub.binding;

import com.jsoniter.any.Any;

import java.util.Collections;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class PropertyObjectBinding implements Binding {

    @Getter
    private final String target;

    @Getter
    private final Binding binding;

    @Override
    public Any bind(BindingContext ctx) {
        return Any.wrap(Collections.singletonMap(target, binding.bind(ctx)));
    }
}

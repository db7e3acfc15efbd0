/*
 * Concatenates the string forms of several fields with no separator. Sections come from a Set, so
 * their order follows that set's iteration order and equal sections appear once.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class JoiningContextField implements ContextField {

    @Getter
    private final Set<ContextField> sections;

    @Override
    public Any get(BindingContext ctx) {
        final String result = sections.stream().map(section -> section.get(ctx)).filter(value -> value != null).map(Any::toString).collect(Collectors.joining());
        return Any.wrap(result);
    }
}

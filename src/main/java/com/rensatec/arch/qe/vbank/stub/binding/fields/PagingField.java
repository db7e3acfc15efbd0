/*
 * Reads paging information from the model result by applying Any.get for each path entry; with
 * path [page] and paging {page:3} the result is 3, and an empty path returns the whole paging
 * value.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class PagingField implements ContextField {

    @Getter
    private final String[] path;

    @Override
    public Any get(BindingContext ctx) {
        Any result = ctx.model().paging();
        for (String field : path) {
            result = result.get(field);
        }
        return result;
    }
}

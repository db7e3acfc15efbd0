/*
 * Turns the page number held in a context field into a Page of the given size, starting at page 1
 * when the field is absent or null.
 */
package com.rensatec.arch.qe.vbank.stub.paging;

import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.data.paging.Page;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
public class NextPagePagination implements Pagination {

    @Getter
    @Accessors(fluent = true)
    private final ContextField pageKeyField;

    @Override
    public Page build(StubContext ctx, Integer limit) {
        Any value = pageKeyField.get(ctx);
        // Missing (INVALID) and explicit null values both fall back to page 1.
        if (value.valueType() == ValueType.INVALID || value.valueType() == ValueType.NULL) {
            return new Page(1, limit);
        } else {
            // The value's text must parse as an int: "3" gives Page(3, limit), while any other
            // text throws NumberFormatException.
            return new Page(Integer.parseInt(pageKeyField.get(ctx).toString()), limit);
        }
    }

}

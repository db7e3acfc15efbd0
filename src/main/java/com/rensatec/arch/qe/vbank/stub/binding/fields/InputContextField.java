/*
 * Walks the request input along a path whose entries are either property names or indexed list
 * references such as items[2]. A missing property stops the walk at once with JSON null. A missing
 * list or index only turns the current value into JSON null, and the walk then goes on.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(fluent = true)
public class InputContextField implements ContextField {

    // path entries of the form "name[index]"
    private static final Pattern LIST_PATTERN = Pattern.compile("^([^\\[]+)\\[(\\d+)\\]$");

    @Getter
    private final String[] path;

    @Override
    public Any get(BindingContext ctx) {
        Any result = ctx.input();
        for (String field : path) {
            final Matcher matcher = LIST_PATTERN.matcher(field);
            // For "items[2]", group 1 is "items" and group 2 is "2"; the index accepts digits
            // only, so a negative index never reaches fromList.
            if (matcher.matches()) {
                result = fromList(result, matcher.group(1), Integer.parseInt(matcher.group(2)));
            } else {
                result = result.get(field);
                if (result.valueType() == ValueType.INVALID) {
                    return Any.wrapNull();
                }
            }

        }
        return result;
    }

    private Any fromList(Any result, String listName, int listIndex) {
        final Any any = result.get(listName);
        if (any.valueType() == ValueType.ARRAY) {
            final List<Any> list = any.asList();
            // On a three-element list, index 3 is out of range and gives null; a property that is
            // not an array also gives null.
            if (list.size() <= listIndex) {
                return Any.wrapNull();
            }
            return list.get(listIndex);
        }
        return Any.wrapNull();
    }

}

/*
 * Maps each comparison symbol in criteria strings to a constant.
 */
package com.rensatec.arch.qe.vbank.stub.criteria;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
@RequiredArgsConstructor
public enum Operator {
    EQ("=="), IEQ("~="), MATCH("~"), NEQ("!="), CONTAINS("?"), ICONTAINS("~?"), LT("<"), GT(">");

    private final String operator;

    /**
     * Linear exact-match search over all constants. An unknown symbol throws
     * IllegalArgumentException carrying that symbol.
     */
    public static Operator parse(String value) {
        for (Operator op : Operator.values()) {
            if (op.operator().equals(value)) {
                return op;
            }
        }

        throw new IllegalArgumentException(value);
    }
}

package com.rensatec.arch.qe.vbank.stub.binding.numbers;

import com.jsoniter.any.Any;

public class NumberAnyTransformer {

    /**
     * The text "9223372036854775807" is compared with the value's text to spot Long.MAX_VALUE
     * exactly.
     */
    private static final String MAX_LONG_STRING = String.valueOf(Long.MAX_VALUE);

    private NumberAnyTransformer() {
    }

    /**
     * Returns a Double for floating values, a BigDecimal for exactly Long.MAX_VALUE, and a Long
     * for every other value.
     */
    public static Number getNumberType(Any obj) {
        Object object = obj.as(Object.class);
        if (object instanceof Double) {
            // Floating point values are read as double
            return obj.toDouble();
        } else {
            // A value equal to Long.MAX_VALUE is read as BigDecimal
            if (MAX_LONG_STRING.equals(object.toString())) {
                return obj.toBigDecimal();
            } else {
                return obj.toLong();
            }
        }
    }
}

/*
 * Wraps a BigDecimal as a jsoniter Any so a decimal keeps its exact value inside Any trees. Each
 * conversion delegates to the matching BigDecimal method, and set replaces the held value in place
 * and returns the same instance.
 */
package com.rensatec.arch.qe.vbank.stub.binding.numbers;

import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import lombok.EqualsAndHashCode;

/**
 * Equality compares only val, using BigDecimal.equals, which is scale-sensitive, so wrappers of
 * 1.0 and 1.00 are not equal.
 */
@EqualsAndHashCode(callSuper = false)
public class BigDecimalAny extends Any {

    private BigDecimal val;

    public BigDecimalAny(BigDecimal val) {
        this.val = val;
    }

    public ValueType valueType() {
        return ValueType.NUMBER;
    }

    public Object object() {
        return val;
    }

    public boolean toBoolean() {
        // compareTo ignores scale, so 0.00 gives false and 0.5 gives true.
        return val.compareTo(new BigDecimal(0)) != 0;
    }

    public int toInt() {
        // intValue drops the fraction, so 2.9 gives 2.
        return val.intValue();
    }

    public long toLong() {
        return val.longValue();
    }

    public float toFloat() {
        return val.floatValue();
    }

    public double toDouble() {
        return val.doubleValue();
    }

    public BigInteger toBigInteger() {
        return val.toBigInteger();
    }

    public BigDecimal toBigDecimal() {
        return val;
    }

    public String toString() {
        return String.valueOf(val);
    }

    public Any set(BigDecimal newVal) {
        this.val = newVal;
        return this;
    }

    public void writeTo(JsonStream stream) throws IOException {
        stream.writeVal(val.toString());
    }
}

/*
 * Wraps a reflective Type that is only known at runtime, such as a method's generic return type,
 * as a jsoniter TypeLiteral. Overriding getType makes jsoniter deserialize to the wrapped type
 * instead of Object.
 */
package com.rensatec.arch.qe.vbank.httpinvoker.coder;

import com.jsoniter.spi.TypeLiteral;

import java.lang.reflect.Type;

public class LiteralTypeLiteral extends TypeLiteral<Object> {

    private final Type literalType;

    public LiteralTypeLiteral(Type type) {
        this.literalType = type;
    }

    @Override
    public Type getType() {
        return literalType;
    }
}

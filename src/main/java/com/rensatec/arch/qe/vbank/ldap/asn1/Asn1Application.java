/*
 * Holds a decoded application element: the low six bits of its tag as type, and a slice of its
 * content.
 */
package com.rensatec.arch.qe.vbank.ldap.asn1;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Getter
@Accessors(fluent = true)
public class Asn1Application {
    private final int type;
    private final ByteBuf data;

}

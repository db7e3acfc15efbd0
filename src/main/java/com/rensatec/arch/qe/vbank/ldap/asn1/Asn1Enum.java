/*
 * Gives each implementing constant the single byte used as its ENUMERATED content.
 */
package com.rensatec.arch.qe.vbank.ldap.asn1;

public interface Asn1Enum {
    byte getValue();
}

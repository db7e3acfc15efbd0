package com.rensatec.arch.qe.vbank.ldap.domain;

/**
 * Since no methods are declared, consumers must tell filters apart by their concrete class.
 */
public interface LdapFilter {
	// Marker interface for LDAP search filters
}

/*
 * Immutable holder for the strategy name that DefaultResponseProvider reads to choose its
 * fallback.
 */
package com.rensatec.arch.qe.vbank.basic.provider;

public class DefaultResponseProviderConfig {
	private final String strategy;

	public DefaultResponseProviderConfig(String name) {
		this.strategy = name;
	}

	public String strategy() {
		return strategy;
	}

}

/*
 * Names a field and, through nested, the descriptions of its sub-fields. IMSDataParser treats a
 * non-null nested map as a list field whose items are keyed by subindex.
 */
package com.rensatec.arch.qe.vbank.contract;

import java.util.Map;

public class FieldDescription<K,T extends FieldDescription<K,T>> {
	
	private final String name;
	private final Map<K,T> nested;
	
	public String name() {
		return name;
	}
	
	public Map<K, T> nested() {
		return nested;
	}

	public FieldDescription(String name, Map<K, T> nested) {
		super();
		this.name = name;
		this.nested = nested;
	}

}

/*
 * Field description keyed by integer that adds a fixed index, read through the fluent index()
 * getter; the name and nested map go to the superclass.
 */
package com.rensatec.arch.qe.vbank.common.host.contract;

import com.rensatec.arch.qe.vbank.contract.FieldDescription;

import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class IndexFieldDescription extends FieldDescription<Integer, IndexFieldDescription>{


	@Getter
	private final int index;

	public IndexFieldDescription(String name, Map<Integer, IndexFieldDescription> nested, int index) {
		super(name, nested);
		this.index = index;
	}
}

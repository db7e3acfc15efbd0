/*
 * Composite criterion whose nested criteria are joined with OR. The no-argument form starts with
 * an empty mutable list.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

import java.util.ArrayList;
import java.util.List;

public class OrWhere extends LogicalOperation implements Where {
	
	public OrWhere() {
		super(new ArrayList<>(), BoolOperationType.OR);
	}

	public OrWhere(List<Where> list) {
		super(list,BoolOperationType.OR);
	}


}

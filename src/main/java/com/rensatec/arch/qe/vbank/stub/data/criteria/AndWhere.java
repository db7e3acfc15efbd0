/*
 * Composite criterion whose nested criteria are joined with AND. The no-argument form starts with
 * an empty mutable list.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

import java.util.ArrayList;
import java.util.List;

public class AndWhere extends LogicalOperation implements Where {
	
	public AndWhere() {
		super(new ArrayList<>(), BoolOperationType.AND);
	}

	public AndWhere(List<Where> list) {
		super(list,BoolOperationType.AND);
	}


}

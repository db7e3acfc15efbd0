package com.rensatec.arch.qe.vbank.stub.data.criteria;

import com.jsoniter.any.Any;

/**
 * Tagged NEQ, the negation of EqWhere's EQ.
 */
public class NeqWhere extends OperatorWhere {

	public NeqWhere(String field, Any expectedValue) {
		super(field, OperatorType.NEQ, expectedValue);
	}

}

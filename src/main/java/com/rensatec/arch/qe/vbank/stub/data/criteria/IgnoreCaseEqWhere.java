/*
 * Leaf criterion tagged IEQ; it differs from EqWhere only in this operator tag.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

import com.jsoniter.any.Any;

public class IgnoreCaseEqWhere extends OperatorWhere {

	public IgnoreCaseEqWhere(String field, Any expectedValue) {
		super(field, OperatorType.IEQ, expectedValue);
	}

}

/*
 * Leaf criterion tagged EQ; DataApi builds these from GET query parameters.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

import com.jsoniter.any.Any;

public class EqWhere extends OperatorWhere {

	public EqWhere(String field, Any expectedValue) {
		super(field, OperatorType.EQ, expectedValue);
	}

}

/*
 * Leaf criterion tagged LT, pairing a field name with a value.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

import com.jsoniter.any.Any;

public class LtWhere extends OperatorWhere {

	public LtWhere(String field, Any value) {
		super(field, OperatorType.LT, value);
	}

}

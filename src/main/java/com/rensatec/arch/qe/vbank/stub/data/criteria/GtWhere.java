/*
 * Leaf criterion tagged GT, pairing a field name with a value.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

import com.jsoniter.any.Any;

public class GtWhere extends OperatorWhere {

	public GtWhere(String field, Any value) {
		super(field, OperatorType.GT, value);
	}

}

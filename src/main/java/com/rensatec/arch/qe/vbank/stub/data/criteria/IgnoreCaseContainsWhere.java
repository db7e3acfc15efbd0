/*
 * Leaf criterion tagged ICONTAINS; it differs from ContainsWhere only in this operator tag.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

import com.jsoniter.any.Any;

public class IgnoreCaseContainsWhere extends OperatorWhere {

	public IgnoreCaseContainsWhere(String field, Any value) {
		super(field, OperatorType.ICONTAINS, value);
	}

}

/*
 * Leaf criterion tagged CONTAINS, pairing a field name with a JSON value.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

import com.jsoniter.any.Any;

public class ContainsWhere extends OperatorWhere {

	public ContainsWhere(String field, Any value) {
		super(field, OperatorType.CONTAINS, value);
	}

}

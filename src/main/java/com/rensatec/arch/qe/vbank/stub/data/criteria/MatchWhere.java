/*
 * Leaf criterion tagged MATCH, pairing a field name with an expected value.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

import com.jsoniter.any.Any;

public class MatchWhere extends OperatorWhere {

	public MatchWhere(String field, Any expectedValue) {
		super(field, OperatorType.MATCH, expectedValue);
	}

}

/*
 * Leaf criterion holding a field name, an operator tag and a jsoniter Any value. Subclasses only
 * fix the tag, and Where.isOperation is true for any subclass.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

import com.jsoniter.any.Any;

import lombok.Getter;

@Getter
public abstract class OperatorWhere implements Where {
	
	private final String field;
	private final OperatorType operatorType;
	private final Any value;
	
	public OperatorWhere(String field, OperatorType operatorType, Any value) {
		this.field = field;
		this.operatorType = operatorType;
		this.value = value;
	}

}

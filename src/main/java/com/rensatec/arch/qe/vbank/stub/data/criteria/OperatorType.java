/*
 * Operator tags an OperatorWhere carries to say how its field and value compare.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

public enum OperatorType {

	EQ, NEQ, IEQ, MATCH, GT,LT, CONTAINS, ICONTAINS;
	
}

/*
 * Connective a LogicalOperation uses to join its nested criteria.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

public enum BoolOperationType {

	AND, OR;
	
}

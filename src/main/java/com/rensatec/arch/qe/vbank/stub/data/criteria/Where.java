/*
 * Common type for query criteria, with type tests and casts. isOperation and isWildcard tell the
 * kinds apart, while asOperation and asLogical cast unchecked and throw ClassCastException when
 * called on the wrong kind.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

public interface Where {
	
	default boolean isOperation() {
		return OperatorWhere.class.isAssignableFrom(getClass());
	}
	
	default OperatorWhere asOperation() {
		return (OperatorWhere) this;
	}
	
	default LogicalOperation asLogical() {
		return (LogicalOperation) this;
	}

	public static Where all() {
		return AllWhere.INSTANCE;
	}
	
	default boolean isWildcard() {
		return AllWhere.class.isAssignableFrom(getClass());
	}

}

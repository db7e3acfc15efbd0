/*
 * Singleton wildcard criterion, returned by Where.all and detected by Where.isWildcard.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

public class AllWhere implements Where {
	
	public static final Where INSTANCE = new AllWhere();

	private AllWhere() {
	}
	
}

/*
 * Tests a stored JSON value against an expected Java object; having a single method, it can be
 * written as a lambda.
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.jsoniter.any.Any;

@FunctionalInterface
public interface OperationMatch
{
	boolean match( Any current, Object expected );

}

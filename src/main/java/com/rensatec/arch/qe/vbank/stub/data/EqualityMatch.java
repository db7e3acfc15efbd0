/*
 * Matches when the stored value's Java object equals the expected object, and two nulls count as
 * equal.
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.jsoniter.any.Any;

import java.util.Objects;

public class EqualityMatch implements OperationMatch
{

	@Override
	public boolean match( Any current, Object expected )
	{
		return Objects.equals( current.object(), expected );
	}

}

/*
 * Matches when the stored value, cast to Comparable, compares less than the expected one; a null
 * stored value never matches.
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.jsoniter.any.Any;

public class LessThanMatch implements OperationMatch
{

	@Override
	@SuppressWarnings( "unchecked" )
	public boolean match( Any current, Object expected )
	{
		return current.object() != null && Comparable.class.cast( current.object() ).compareTo( expected ) < 0;
	}

}

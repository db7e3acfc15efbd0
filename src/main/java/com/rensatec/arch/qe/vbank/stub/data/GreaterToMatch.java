/*
 * Matches when the stored value compares greater than the expected one.
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.jsoniter.any.Any;

public class GreaterToMatch implements OperationMatch
{

	@Override
	@SuppressWarnings( "unchecked" )
	public boolean match( Any current, Object expected )
	{
		Object obj = current.object();
		// The comparison runs only when the expected value's class is the stored value's class or
		// a subclass of it. Otherwise, or when the stored value is null, the result is false.
		if( obj != null && obj.getClass().isAssignableFrom( expected.getClass() ) )
		{
			return Comparable.class.cast( obj ).compareTo( expected ) > 0;
		}
		return false;
	}
}

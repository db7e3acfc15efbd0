/*
 * Tests whether a JSON value contains the expected value. An array matches if some element equals
 * it, and a string matches if it holds the expected text as a substring.
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import java.util.Objects;

public class ContainsMatch implements OperationMatch
{

	@Override
	public boolean match( Any current, Object expected )
	{
		// A null expected value never matches, whatever the stored value is.
		if( expected == null )
		{
			return false;
		}
		if( current.valueType() == ValueType.ARRAY )
		{
			return current.asList().stream().anyMatch( any -> Objects.equals( any.object(), expected ) );
		}
		else if( current.valueType() == ValueType.STRING )
		{
			return current.toString().contains( expected.toString() );
		}
		return false;
	}
}

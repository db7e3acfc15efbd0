/*
 * Case-insensitive substring match on strings. For arrays it recurses into each element, so a
 * string element matches at any depth of nesting.
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

public class IgnoreCaseContainsMatch implements OperationMatch
{
	@Override
	public boolean match( Any current, Object expected )
	{
		if( expected == null )
		{
			return false;
		}
		if( current.valueType() == ValueType.ARRAY )
		{
			return current.asList().stream().anyMatch( any -> match( any, expected ) );
		}
		else if( current.valueType() == ValueType.STRING )
		{
			return current.toString().toLowerCase().contains( expected.toString().toLowerCase() );
		}
		// Numbers, objects and other value types never match.
		return false;
	}
}

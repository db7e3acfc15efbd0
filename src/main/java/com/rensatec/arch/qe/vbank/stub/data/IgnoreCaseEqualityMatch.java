/*
 * Matches when the text forms of the stored and expected values are equal ignoring case. A null
 * stored value never matches.
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.jsoniter.any.Any;

public class IgnoreCaseEqualityMatch implements OperationMatch
{

	@Override
	public boolean match( Any current, Object expected )
	{
		return current.object() != null && expected.toString().equalsIgnoreCase( current.object().toString() );
	}

}

/*
 * Matches when the stored value's whole text matches the expected value read as a regular
 * expression; a null stored value never matches.
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.jsoniter.any.Any;

public class MatchMatch implements OperationMatch
{

	@Override
	public boolean match( Any current, Object expected )
	{
		return current.object() != null && current.object().toString().matches( expected.toString() );
	}

}

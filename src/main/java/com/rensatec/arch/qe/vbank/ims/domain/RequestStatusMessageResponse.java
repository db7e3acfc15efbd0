/*
 * Response contract exposing the decoded flag set and three status codes, two of them nullable
 * Integers.
 */
package com.rensatec.arch.qe.vbank.ims.domain;

import java.util.Set;

public interface RequestStatusMessageResponse extends IMSResponse{
	
	Set<RSMFlag1> flag1();
	
	short otmaReasonCode();
	
	Integer returnCode();
	
	Integer reasonCode();
	
}

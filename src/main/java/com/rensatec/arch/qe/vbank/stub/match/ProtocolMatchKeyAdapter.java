/*
 * Rewrites a match key for one request type before the key is bound as an $input context field.
 */
package com.rensatec.arch.qe.vbank.stub.match;

public interface ProtocolMatchKeyAdapter {
	
	public String adapt(String key);

}

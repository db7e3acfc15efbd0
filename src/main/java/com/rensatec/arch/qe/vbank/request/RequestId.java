package com.rensatec.arch.qe.vbank.request;

/**
 * Request identity, which implementations expose as text through asLongText.
 */
public interface RequestId {

	/**
	 * 
	 * @return the unique representation as long text
	 */
	public String asLongText();

	
	
}

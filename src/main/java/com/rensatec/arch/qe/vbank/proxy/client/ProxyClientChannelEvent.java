/*
 * Events for a client channel's lifecycle: initialized and released.
 */
package com.rensatec.arch.qe.vbank.proxy.client;

public enum ProxyClientChannelEvent {

	INIT,RELEASED;
	
}

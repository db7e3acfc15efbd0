/*
 * User events fired on a backend pipeline when a request's handler is added (INIT) or removed
 * (FINISH).
 */
package com.rensatec.arch.qe.vbank.proxy.client;

public enum ProxyChannelEvent {

	INIT,FINISH;
	
}

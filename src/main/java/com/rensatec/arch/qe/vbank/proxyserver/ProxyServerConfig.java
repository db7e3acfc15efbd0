/*
 * Immutable type and port settings for the proxy server, created through a builder because both
 * constructors are package-private.
 */
package com.rensatec.arch.qe.vbank.proxyserver;

import com.simplyti.service.clients.proxy.Proxy;

public class ProxyServerConfig {
	
	private final Proxy.ProxyType type;
	/**
	 * Integer rather than int, so it stays null when the builder never sets it.
	 */
	private final Integer port;
	
	ProxyServerConfig(Proxy.ProxyType type,Integer port) {
		this.type=type;
		this.port=port;
	}
	
	public static ProxyServerConfigBuilder builder() {
		return new ProxyServerConfigBuilder();
	}
	
	public Proxy.ProxyType type() {
		return this.type;
	}
	
	public Integer port() {
		return this.port;
	}
	
	public static class ProxyServerConfigBuilder {
		
		private Proxy.ProxyType type;
		private Integer port;
		
		ProxyServerConfigBuilder() {}
		
		public ProxyServerConfigBuilder type(Proxy.ProxyType type) {
			this.type=type;
			return this;
		}
		
		public ProxyServerConfigBuilder port(Integer port) {
			this.port=port;
			return this;
		}
		
		/**
		 * Neither field is checked here; any field left unset is passed on as null.
		 */
		public ProxyServerConfig build() {
			return new ProxyServerConfig(type,port);
		}
		
		@Override
		public String toString() {
			return "ProxyServerConfig.ProxyServerConfigBuilder(type=" + type + ", port=" + port + ")";
		}
	}

}

/*
 * Server start and stop hook that binds the proxy server on start and closes it on stop. On a
 * successful bind it sets the listening channel's namespace attribute to "default", which accepted
 * child channels later copy. The returned promise completes only after that attribute is set, and
 * fails with the bind cause otherwise.
 */
package com.rensatec.arch.qe.vbank.proxyserver;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.simplyti.service.builder.di.StartStopLoop;
import com.simplyti.service.hook.ServerStartHook;
import com.simplyti.service.hook.ServerStopHook;

import io.netty.channel.Channel;
import io.netty.channel.EventLoop;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;

import javax.inject.Inject;

public class DefaultNamespaceProxyHook implements ServerStartHook,ServerStopHook {

	private final ProxyServer proxy;
	private final EventLoop eventLoop;

	@Inject
	public DefaultNamespaceProxyHook(ProxyServer proxy, @StartStopLoop EventLoop eventLoop) {
		this.proxy = proxy;
		this.eventLoop = eventLoop;
	}
	
	@Override
	public Future<Void> executeStart(EventLoop eventLoop) {
		// The promise comes from the injected start-stop loop, not from the loop passed in as the
		// argument.
		Promise<Void> result = this.eventLoop.newPromise();
		proxy.start().addListener(future->{
			if(future.isSuccess()) {
				((Channel) future.getNow()).attr(VBankCloud.NAMESPACE_ATT).set("default");
				result.setSuccess(null); 
			}else {
				result.setFailure(future.cause());
			}
		});	
		return result;
	}

	@Override
	public Future<Void> executeStop(EventLoop eventLoop) {
		return proxy.stop();
	}

}

/*
 * Holds the channel attribute keys for namespace, backend, session, protocol and client channel
 * group. At server stop it removes every namespace and returns a future that completes when all
 * removals are done, failing if any removal failed.
 */
package com.rensatec.arch.qe.vbank;

import com.rensatec.arch.qe.vbank.namespaces.Namespaces;
import com.simplyti.service.hook.ServerStopHook;

import io.netty.channel.EventLoop;
import io.netty.channel.group.ChannelGroup;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;
import io.netty.util.concurrent.PromiseCombiner;

import javax.inject.Inject;

public class VBankCloud implements ServerStopHook {
	
	/**
	 * AttributeKey.valueOf returns the same key for a given name, so these names must stay
	 * distinct from other keys in use.
	 */
	public static final AttributeKey<String> NAMESPACE_ATT = AttributeKey.valueOf("vbank.namespace");
	
	public static final AttributeKey<String> BACKEND_ATT = AttributeKey.valueOf("vbank.backend");
	
	public static final AttributeKey<String> SESSION_ATT = AttributeKey.valueOf("vbank.session");
	
	public static final AttributeKey<String> PROTOCOL_ATT = AttributeKey.valueOf("vbank.protocol");
	
	public static final AttributeKey<ChannelGroup> CLIENT_CHANNELS = AttributeKey.valueOf("vbank.clientchannels");
	
	private final Namespaces namespaces;

	@Inject
	private VBankCloud(Namespaces namespaces) {
		this.namespaces = namespaces;
	}

	@Override
	public Future<Void> executeStop(EventLoop executor) {
		Promise<Void> promise = executor.newPromise();
		PromiseCombiner combiner = new PromiseCombiner(executor);
		// With no namespaces the combiner has nothing to wait for, so finish succeeds at once.
		this.namespaces.all().forEach(ns -> combiner.add(this.namespaces.remove(ns,executor)));
		combiner.finish(promise);
		return promise;
	}

}

/*
 * Backend client channel that can be released when its request is done; ProxyBackendHandler
 * releases it on removal.
 */
package com.rensatec.arch.qe.vbank.proxy.client;

import com.simplyti.util.concurrent.Future;

import io.netty.channel.Channel;

public interface ProxyClientChannel extends Channel {

	Future<Void> release();

}

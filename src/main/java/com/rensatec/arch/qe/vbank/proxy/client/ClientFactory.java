/*
 * Lets a protocol supply its own client channel factory from an event loop group, initializer and
 * config.
 */
package com.rensatec.arch.qe.vbank.proxy.client;

import com.rensatec.arch.qe.vbank.VBankConfig;

import io.netty.channel.EventLoopGroup;

public interface ClientFactory {

	ProxyClientChannelFactory create(EventLoopGroup eventLoopGroup,ProxyChannelInitializer initializer, VBankConfig config);

}

/*
 * Marks this proxy as an agent and adds to every channel it initializes the one shared
 * AgentProxyHandler created with it.
 */
package com.rensatec.arch.qe.vbank.agent.proxy;

import com.rensatec.arch.qe.vbank.proxy.client.ProxyChannelInitializer;

import io.netty.channel.Channel;

public class AgentProxyChannelInitializer implements ProxyChannelInitializer {

    private final AgentProxyHandler agentProxyHandler = new AgentProxyHandler();

    @Override
    public void init(final Channel channel) {
        channel.pipeline().addLast(agentProxyHandler);
    }

    @Override
    public boolean isAgent() {
        return true;
    }
}

/*
 * Builds the server pipeline for agent connections. Raw bytes become full HTTP requests, which
 * turn into start events or agent service requests, and outbound service responses are encoded
 * back into HTTP replies. The two coder handlers are injected once, so every channel shares the
 * same instances.
 */
package com.rensatec.arch.qe.vbank.agent;

import com.rensatec.arch.qe.vbank.VBankConfig;
import com.rensatec.arch.qe.vbank.agent.coder.AgentServiceRequestDecoder;
import com.rensatec.arch.qe.vbank.agent.coder.AgentServiceResponseEncoder;
import com.rensatec.arch.qe.vbank.channel.DecodeSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.InjectSessionDataHandler;
import com.rensatec.arch.qe.vbank.channel.ServiceRequestHandler;
import com.rensatec.arch.qe.vbank.channel.VBankChannelInitializer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import javax.inject.Inject;

public class AgentChannelInitializer extends VBankChannelInitializer {

    private final AgentServiceRequestDecoder agentServiceRequestDecoder;
    private final AgentServiceResponseEncoder agentServiceResponseEncoder;

    @Inject
    public AgentChannelInitializer(final VBankConfig config,
        final ServiceRequestHandler serviceRequestHandler,
        final DecodeSessionDataHandler decodeSessionDataHandler,
        final InjectSessionDataHandler injectSessionDataHandler,
        final AgentServiceRequestDecoder agentServiceRequestDecoder,
        final AgentServiceResponseEncoder agentServiceResponseEncoder) {
        super(config, serviceRequestHandler, decodeSessionDataHandler, injectSessionDataHandler);
        this.agentServiceRequestDecoder = agentServiceRequestDecoder;
        this.agentServiceResponseEncoder = agentServiceResponseEncoder;
    }

    @Override
    protected void initChannel(final String namespace, final String backend, final SocketChannel ch,
        final ChannelHandlerContext ctx) {
        // Order matters here. The codec splits bytes into HTTP parts, and the aggregator merges
        // them into one FullHttpRequest, the only inbound type the agent decoder accepts. The
        // aggregator refuses bodies above about one billion bytes.
        ch.pipeline().addLast(new HttpServerCodec());
        ch.pipeline().addLast(new HttpObjectAggregator(1_000_000_000));
        // AgentProxyHandler inserts its init handler before this name, so renaming it breaks that
        // insertion.
        ch.pipeline().addLast("agent-service-decoder", agentServiceRequestDecoder);
        ch.pipeline().addLast(agentServiceResponseEncoder);
    }
}

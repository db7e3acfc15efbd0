/*
 * Prepares each accepted child channel of a server. On registration it copies namespace, backend
 * and protocol from the parent channel's attributes onto the child, tracks the child in the
 * parent's client channel group until it closes, and builds the pipeline. Subclasses add their
 * protocol handlers through initChannel, which runs after the raw request handler is added and
 * before the session-decoding, service-request and session-injection handlers. The initializer
 * then removes itself and re-fires registration.
 */
package com.rensatec.arch.qe.vbank.channel;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.VBankConfig;
import com.rensatec.arch.qe.vbank.channel.traceability.ChannelHandlerTraceability;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

@ChannelHandler.Sharable
public abstract class VBankChannelInitializer
        extends ChannelInboundHandlerAdapter {

    private final VBankConfig config;
    private final InternalLogger log = InternalLoggerFactory
            .getInstance(this.getClass());

    private final ServiceRequestHandler serviceRequestHandler;
    private final DecodeSessionDataHandler decodeSessionDataHandler;
    private final InjectSessionDataHandler injectSessionDataHandler;

    public VBankChannelInitializer(final VBankConfig config,
            final ServiceRequestHandler serviceRequestHandler,
            final DecodeSessionDataHandler decodeSessionDataHandler,
            final InjectSessionDataHandler injectSessionDataHandler) {
        this.config = config;
        this.serviceRequestHandler = serviceRequestHandler;
        this.decodeSessionDataHandler = decodeSessionDataHandler;
        this.injectSessionDataHandler = injectSessionDataHandler;
    }

    /**
     * This method will be called once the {@link Channel} was registered. After
     * the method returns this instance will be removed from the
     * {@link ChannelPipeline} of the {@link Channel}.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void channelRegistered(final ChannelHandlerContext ctx) {
        final Channel channel = ctx.channel();
        // parent() is the listening channel, whose attributes must already be set; if the client
        // group is missing, the add call in initializeBackend throws a NullPointerException.
        final String namespace = channel.parent().attr(VBankCloud.NAMESPACE_ATT).get();
        final String backend = channel.parent().attr(VBankCloud.BACKEND_ATT).get();
        final String protocol = channel.parent().attr(VBankCloud.PROTOCOL_ATT).get();
        final ChannelGroup clientChannels = channel.parent()
                .attr(VBankCloud.CLIENT_CHANNELS).get();

        initializeBackend(ctx, channel, clientChannels, namespace, backend,
                protocol);

        // The initializer is removed before re-firing so the registration event reaches the
        // handlers just added, not this initializer.
        ctx.pipeline().remove(this);
        ctx.pipeline().fireChannelRegistered();
    }

    public void initializeBackend(final ChannelHandlerContext ctx,
            final Channel channel, final ChannelGroup clientChannels,
            final String namespace, final String backend,
            final String protocol) {
        clientChannels.add(channel);
        channel.attr(VBankCloud.NAMESPACE_ATT).set(namespace);
        channel.attr(VBankCloud.BACKEND_ATT).set(backend);
        channel.attr(VBankCloud.PROTOCOL_ATT).set(protocol);
        this.log.debug("Connected {}", channel.remoteAddress());
        // The close listener removes the channel from the group and logs the disconnect.
        channel.closeFuture().addListener(future -> {
            clientChannels.remove(channel);
            this.log.debug("Disconnected {}", channel.remoteAddress());
        });

        // addFirst places traceability ahead of every other handler, so it sees traffic before
        // logging and decoding.
        ctx.pipeline().addFirst(new ChannelHandlerTraceability());

        if (this.config.verbose()) {
            ctx.pipeline().addLast(new LoggingHandler(LogLevel.INFO));
        }

        // ServiceRequestHandler finds this handler by class for span events, so each pipeline
        // needs exactly this one RawRequestHandler.
        ctx.pipeline().addLast(new RawRequestHandler());
        // A channel that is not a SocketChannel makes this cast throw a ClassCastException.
        this.initChannel(namespace, backend,
                (SocketChannel) ctx.channel(), ctx);

        // ctx.pipeline() and channel.pipeline() are the same pipeline here, so the handlers added
        // below follow the subclass handlers in order.
        ctx.pipeline().addLast(this.decodeSessionDataHandler);

        channel.pipeline().addLast(this.serviceRequestHandler);

        channel.pipeline().addLast(this.injectSessionDataHandler);

    }

    /**
     * Subclasses append their protocol handlers here; they run after RawRequestHandler and before
     * the session and service handlers.
     */
    protected abstract void initChannel(final String namespace,
            final String backend, final SocketChannel channel,
            final ChannelHandlerContext ctx);

}

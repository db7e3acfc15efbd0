/*
 * Serves each decoded service request on a channel and turns the pipeline's user events into calls
 * on the registered hooks. A read records the operation, fires an operation-request event, stores
 * the request id on the channel and offers the request to the response providers in priority order
 * until one accepts it. If none accepts, a stop event with source "none" is fired.
 * userEventTriggered reads namespace, backend and session from channel attributes and sends each
 * event type to the matching hook method, taking raw bytes from the pipeline's RawRequestHandler
 * for span events. The handler is shared across channels, so per-request state lives in channel
 * attributes.
 */
package com.rensatec.arch.qe.vbank.channel;

import com.rensatec.arch.qe.vbank.Priorities;
import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.api.namespace.BackendOptions;
import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.channel.events.RecResponseEvent;
import com.rensatec.arch.qe.vbank.channel.events.RequestEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceOperationRequestEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceOperationResponseEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanRequestEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanResponseEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStartRequestEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStopRequestEvent;
import com.rensatec.arch.qe.vbank.hook.ServiceRequestHook;
import com.rensatec.arch.qe.vbank.operation.Operations;
import com.rensatec.arch.qe.vbank.request.RequestId;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.response.provider.ResponseProvider;

import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.AttributeKey;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

@ChannelHandler.Sharable
public class ServiceRequestHandler
        extends SimpleChannelInboundHandler<ServiceRequest<?>> {

    /**
     * Holds the id of the request currently served on a channel; the response, span-response and
     * stop branches read it from here instead of from their events.
     */
    public final static AttributeKey<RequestId> REQUEST_ID = AttributeKey
            .valueOf("request.id");
    /**
     * Source reported in the stop event when no response provider accepted the request.
     */
    private final static String PROVIDER_NONE = "none";

    private final List<ServiceRequestHook> hooks;
    private final List<ResponseProvider> responseProviders;

    private final Operations operations;

    private final Backends backends;

    @Inject
    public ServiceRequestHandler(final Set<ResponseProvider> responseProviders,
            final Set<ServiceRequestHook> hooks, final Operations operations,
            final Backends backends) {
        // Both lists are sorted once, at construction, by Priorities.annotatedPriority(); this
        // fixes the order in which hooks run and providers are tried.
        this.hooks = hooks.stream().sorted(Priorities.annotatedPriority())
                .collect(Collectors.toList());
        this.responseProviders = responseProviders.stream()
                .sorted(Priorities.annotatedPriority())
                .collect(Collectors.toList());
        this.operations = operations;
        this.backends = backends;
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx,
            final ServiceRequest<?> msg) throws Exception {
        final String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
        final String backend = ctx.channel().attr(VBankCloud.BACKEND_ATT).get();
        final String session = ctx.channel().attr(VBankCloud.SESSION_ATT).get();

        this.operations.operationRequest(namespace, backend, session,
                msg.operationRequest());
        // Firing from the pipeline starts at its head, so the event passes through the pipeline
        // and reaches this handler's userEventTriggered, which calls request on every hook.
        ctx.pipeline().fireUserEventTriggered(new ServiceOperationRequestEvent(
                msg.id(), msg.operationRequest(), msg.data()));

        final String protocol = ctx.channel().attr(VBankCloud.PROTOCOL_ATT).get();
        // The id is set before any provider runs, so events fired by a provider are tied to this
        // request.
        ctx.channel().attr(REQUEST_ID).set(msg.id());

        // The first provider that returns true ends the loop; providers after it are not asked.
        for (final ResponseProvider provider : this.responseProviders) {
            if (provider.handle(namespace, protocol, backend, session, ctx,
                    msg)) {
                return;
            }
        }
        // No provider handled the request
        ctx.pipeline().fireUserEventTriggered(
                new ServiceStopRequestEvent(
                        ChronoUnit.MILLIS.between(msg.startInstant(),
                                Instant.now()),
                        PROVIDER_NONE));
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx,
            final Object evt) throws Exception {
        final String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
        final String backend = ctx.channel().attr(VBankCloud.BACKEND_ATT).get();
        final String session = ctx.channel().attr(VBankCloud.SESSION_ATT).get();

        // The backend is looked up for every event but used only in the stop branch; if it is
        // null, the channel is not closed.
        final Backend currentBackend = this.backends.get(namespace, backend);

        if (evt instanceof ServiceStartRequestEvent) {
            this.hooks.forEach(hook -> hook
                    .startRequest(namespace, backend, session, ctx.channel(),
                            ((RequestEvent) evt).requestId(),
                            ((ServiceStartRequestEvent) evt).operation()));
        } else if (evt instanceof ServiceOperationRequestEvent) {
            this.hooks.forEach(hook -> hook.request(namespace, backend, session,
                    ctx.channel(), ((RequestEvent) evt).requestId(),
                    ((ServiceOperationRequestEvent) evt).operation(),
                    ((ServiceOperationRequestEvent) evt).data()));
        } else if (evt instanceof ServiceOperationResponseEvent && !(evt instanceof RecResponseEvent)) {
            final ServiceOperationResponseEvent sre = (ServiceOperationResponseEvent) evt;
            this.hooks.forEach(hook -> hook.response(namespace, backend,
                    session, ctx.channel(), ctx.channel().attr(REQUEST_ID).get(),
                    sre.operation(), sre.response(), sre.protocolData()));
        } else if (evt instanceof RecResponseEvent) {
            final RecResponseEvent sre = (RecResponseEvent) evt;
            this.hooks
                    .forEach(hook -> hook.recResponse(namespace, backend,
                            session, ctx.channel(),
                            ctx.channel().attr(REQUEST_ID).get(),
                            sre.operation(), sre.response(), sre.protocolData()));
        } else if (evt instanceof ServiceSpanRequestEvent) {
            // This branch requires a RawRequestHandler in the pipeline. Every hook receives the
            // buffered inbound bytes, and the reset runs only after all hooks have been called.
            final CompositeByteBuf inboundData = ctx.pipeline()
                    .get(RawRequestHandler.class).inboundData();
            this.hooks.forEach(hook -> hook.spanRequest(namespace, backend,
                    session, ctx.channel(), ((RequestEvent) evt).requestId(),
                    inboundData));
            ctx.pipeline().get(RawRequestHandler.class).resetInbound(ctx);
        } else if (evt instanceof ServiceSpanResponseEvent) {
            // This branch mirrors the span-request branch for outbound bytes, with the id taken
            // from the channel attribute.
            final CompositeByteBuf outboundData = ctx.pipeline()
                    .get(RawRequestHandler.class).outboundData();
            this.hooks.forEach(
                    hook -> hook.spanResponse(namespace, backend, session,
                            ctx.channel(), ctx.channel().attr(REQUEST_ID).get(),
                            outboundData));
            ctx.pipeline().get(RawRequestHandler.class).resetOutbound(ctx);
        } else if (evt instanceof ServiceStopRequestEvent) {
            this.hooks.forEach(hook -> hook.stopRequest(namespace, backend,
                    session, ctx.channel(),
                    ctx.channel().attr(REQUEST_ID).get(),
                    ((ServiceStopRequestEvent) evt).duration(),
                    ((ServiceStopRequestEvent) evt).operationRequest(),
                    ((ServiceStopRequestEvent) evt).source()));
            // A backend whose options include CLOSE closes the connection after each stop event,
            // giving one request per connection.
            if (currentBackend != null && currentBackend.options() != null
                    && currentBackend.options().contains(BackendOptions.CLOSE)) {
                ctx.channel().close();
            }
        }
    }

}

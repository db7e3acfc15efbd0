/*
 * Runs the actions of a matched stub for one request and exposes request data, channel data, model
 * results and variables to them as a binding context. apply starts the first action; each action
 * calls done to run the next one. After the last action, done fires a ServiceStopRequestEvent
 * carrying the elapsed milliseconds since the request started. fail logs the error and closes the
 * channel.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.channel.events.ServiceStopRequestEvent;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.stub.actions.StubAction;
import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.rensatec.arch.qe.vbank.stub.data.DataProvider;
import com.rensatec.arch.qe.vbank.stub.data.ModelResult;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.jsoniter.any.Any;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import sun.security.x509.X500Name;

@Getter
@Accessors(fluent = true)
public class StubContext implements BindingContext {


    private final InternalLogger log = InternalLoggerFactory.getInstance(getClass());
    private final String namespace;
    private final ServiceRequest<?> request;
    private final Any input;
    private final Any channelData;
    /**
     * Shared cursor: apply and done both advance it, so each action runs once, in list order.
     */
    private final Iterator<StubAction> iterator;
    private final ChannelHandlerContext ctx;
    private final DataProvider dataProvider;
    @Setter
    private ModelResult model;
    /**
     * Named model results and variables that actions write and read while the stub runs; they are
     * discarded with this context.
     */
    private final Map<String, ModelResult> aliasedModel = Maps.newHashMap();
    private final Map<String, Any> variables = Maps.newHashMap();


    public StubContext(String namespace, ServiceRequest<?> request, List<StubAction> actions, Any input, ChannelHandlerContext ctx, DataProvider dataProvider) {
        this.namespace = namespace;
        this.request = request;
        this.input = input;
        this.iterator = actions.iterator();
        this.ctx = ctx;
        this.dataProvider = dataProvider;
        this.channelData = channelData(ctx);
    }

    /**
     * Always holds the remote IP. When the pipeline has a handler named "ssl", it also holds the
     * common name of the first peer certificate under ssl.principal. Having no client certificate
     * raises SSLPeerUnverifiedException, which is an IOException, so the ssl entry is simply left
     * out.
     */
    private Any channelData(ChannelHandlerContext ctx) {
        final InetSocketAddress socketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        final SslHandler sslHandler = (SslHandler) ctx.channel().pipeline().get("ssl");
        final ImmutableMap.Builder<String, Object> builder = ImmutableMap.<String, Object>builder()
                .put("remoteip", socketAddress.getAddress().getHostAddress());
        if (sslHandler != null) {
            try {
                final X500Name principal = (X500Name)((X509Certificate) sslHandler.engine().getSession().getPeerCertificates()[0]).getSubjectDN();
                builder.put("ssl", Collections.singletonMap("principal", principal.getCommonName()));
            } catch(IOException e){
                //DO NOTHING HERE
            }
        }
        return Any.wrap(builder.build());
    }

    public void apply() {
        // Requires a non-empty action list, since Iterator.next throws NoSuchElementException
        // otherwise.
        iterator.next().apply(this);
    }

    public void done() {
        if (iterator.hasNext()) {
            iterator.next().apply(this);
        } else {
            // The event is submitted to the channel's executor, not fired inline, so it reaches
            // the pipeline on the channel's own thread.
            ctx.executor().submit(() -> ctx.pipeline().fireUserEventTriggered(new ServiceStopRequestEvent(ChronoUnit.MILLIS.between(request.startInstant(), Instant.now()), "stub")));
        }
    }

    public Channel channel() {
        return ctx.channel();
    }

    public EventExecutor executor() {
        return ctx.executor();
    }

    public void fail(Throwable cause) {
        log.warn("Error ocurred during stub processing", cause);
        ctx.close();
    }

    @Override
    public Any current() {
        return Any.wrapNull();
    }

}

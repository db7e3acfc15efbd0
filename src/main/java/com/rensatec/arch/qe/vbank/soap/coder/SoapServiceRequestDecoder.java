/*
 * Turns each full HTTP request on a SOAP backend into a SoapServiceRequest and passes it down the
 * pipeline. The path comes from the URI, the method from the request, and the operation name and
 * data from the first SOAP Body element as SoapMessageCoder reads it. Two user events go out
 * first, keyed by the new request's id: a start event with the operation and a span event with the
 * raw message. A body that fails to parse closes the connection, and no request is passed on.
 */
package com.rensatec.arch.qe.vbank.soap.coder;

import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanRequestEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStartRequestEvent;
import com.rensatec.arch.qe.vbank.http.coder.HttpServiceRequestDecoder;
import com.rensatec.arch.qe.vbank.http.request.metadata.HttpRequestMetadataParser;
import com.rensatec.arch.qe.vbank.http.xml.XMLParserProvider;
import com.rensatec.arch.qe.vbank.soap.SoapMessageCoder;
import com.rensatec.arch.qe.vbank.soap.request.SoapOperationRequest;
import com.rensatec.arch.qe.vbank.soap.request.SoapServiceRequest;

import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.time.Instant;

import javax.inject.Inject;

import org.jdom2.Element;

/**
 * Decodes a SOAP call: the operation is the first element of the SOAP Body, and the data is that
 * element as SoapMessageCoder reads it. The response span event is fired as for http.
 */
@ChannelHandler.Sharable
public class SoapServiceRequestDecoder extends HttpServiceRequestDecoder {

    private final InternalLogger log = InternalLoggerFactory.getInstance(getClass());

    private final SoapMessageCoder soapMessageCoder;

    @Inject
    public SoapServiceRequestDecoder(HttpRequestMetadataParser metadataParser, XMLParserProvider xml, SoapMessageCoder soapMessageCoder) {
        super(metadataParser, xml);
        this.soapMessageCoder = soapMessageCoder;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
        // Only full requests are expected here; any other message makes this cast throw
        // ClassCastException.
        FullHttpRequest msg = (FullHttpRequest) obj;
        // A slice is parsed, so the content stays whole for a forward to the real service.
        Element body;
        try {
            // Empty content skips parsing and gives a null body, as does a parse that finds no
            // Body element; either way the operation name below is null.
            body = msg.content().isReadable()
                    ? soapMessageCoder.getBodyElement(new ByteBufInputStream(msg.content().slice())).orElse(null)
                    : null;
        } catch (Exception e) {
            log.error(e);
            // The message is released here because it is never passed on, and the connection is
            // closed so nothing downstream waits for a request.
            msg.release();
            ctx.close();
            return;
        }
        SoapOperationRequest operation = new SoapOperationRequest(path(new QueryStringDecoder(msg.uri())),
                body == null ? null : body.getName(), msg.method());
        // The request keeps msg itself and is passed on below without release, so the handlers
        // after this one own msg's release.
        SoapServiceRequest request = new SoapServiceRequest(Instant.now(), operation, soapMessageCoder.data(body), msg);
        // Both events fire before the read, so listeners see the start and the span before the
        // request reaches the matching handlers.
        ctx.fireUserEventTriggered(new ServiceStartRequestEvent(request.id(), operation));
        ctx.fireUserEventTriggered(new ServiceSpanRequestEvent(request.id(), msg));
        ctx.fireChannelRead(request);
    }

}

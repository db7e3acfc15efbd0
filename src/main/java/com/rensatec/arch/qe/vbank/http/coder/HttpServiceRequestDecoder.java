/*
 * Turns each full inbound HTTP request into an HttpServiceRequest whose parameter map holds the
 * query, lowercased headers, cookies, parsed metadata and, when there is one, a body decoded by
 * content type as JSON, XML, form data, UTF-8 text or base64. It fires a start event and a span
 * event, then passes the request down the pipeline. On the way out it writes each message with its
 * own promise and fires a span response event once the write succeeds, before completing the
 * caller's promise. XML is parsed with one SAX builder per thread, created on first use.
 */
package com.rensatec.arch.qe.vbank.http.coder;

import com.rensatec.arch.qe.vbank.Contents;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanRequestEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceSpanResponseEvent;
import com.rensatec.arch.qe.vbank.channel.events.ServiceStartRequestEvent;
import com.rensatec.arch.qe.vbank.http.request.HttpOperationRequest;
import com.rensatec.arch.qe.vbank.http.request.HttpServiceRequest;
import com.rensatec.arch.qe.vbank.http.request.metadata.HttpRequestMetadataParser;
import com.rensatec.arch.qe.vbank.http.xml.XMLParserProvider;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.net.MediaType;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.ClientCookieDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.FastThreadLocal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

@ChannelHandler.Sharable
public class HttpServiceRequestDecoder extends ChannelDuplexHandler {

    private static final MediaType JSON = MediaType.create("application", "json");
    private static final MediaType APPLICATION_XML = MediaType.create("application", "xml");
    private static final MediaType TEXT_XML = MediaType.create("text", "xml");

    private final FastThreadLocal<SAXBuilder> jdomBuilder = new FastThreadLocal<>();

    private final HttpRequestMetadataParser metadataParser;
    private final XMLParserProvider xml;

    @Inject
    public HttpServiceRequestDecoder(HttpRequestMetadataParser metadataParser, XMLParserProvider xml) {
        this.metadataParser = metadataParser;
        this.xml = xml;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
        // The cast assumes the request was already aggregated into a FullHttpRequest upstream.
        FullHttpRequest msg = (FullHttpRequest) obj;
        // semicolons are escaped so the decoder does not treat them as parameter separators
        QueryStringDecoder decoder = new QueryStringDecoder(msg.uri().replaceAll(";", "%3B"));

        String path = path(decoder);

        HttpOperationRequest operation = new HttpOperationRequest(msg.method(), path);
        ImmutableMap.Builder<String, Object> params = ImmutableMap.<String, Object>builder()
                .put("query", params(decoder.parameters()))
                .put("headers", headers(msg.headers()))
                .put("cookies", cookies(msg.headers().getAll(HttpHeaderNames.COOKIE)))
                .put("metadata", metadataParser.parse(msg));

        if (msg.content().isReadable()) {
            // A slice is read so the original request's reader index does not move, and the
            // request stays readable downstream. A body that its content type cannot read
            // releases the request and closes the connection.
            try {
                params.put("body", body(msg, msg.content().slice()));
            } catch (Exception e) {
                msg.release();
                ctx.close();
                throw e;
            }
        }
        // The request is stamped with the current time and the built map is wrapped as an Any for
        // downstream lookups.
        HttpServiceRequest request = new HttpServiceRequest(Instant.now(), operation, Any.wrap(params.build()), msg);
        // Both events are fired before the request is forwarded, so handlers further down see the
        // start and span before the request itself.
        ctx.fireUserEventTriggered(new ServiceStartRequestEvent(request.id(), operation));
        ctx.fireUserEventTriggered(new ServiceSpanRequestEvent(request.id(), msg));
        ctx.fireChannelRead(request);
    }

    /**
     * The path of the URI, also when the request line holds an absolute URI.
     */
    protected static String path(QueryStringDecoder decoder) {
        String path = decoder.path();
        // A path that does not start with '/' comes from an absolute URI in the request line; the
        // scheme and authority are cut off.
        if (path.charAt(0) != '/') {
            int pos = path.indexOf("://");
            if (pos >= 0) {
                pos = path.indexOf('/', pos + 3);
                path = path.substring(pos);
            }
        }
        return path;
    }

    private Map<String, String> cookies(List<String> cookies) {

        // One Cookie header can carry several pairs, so values are split on ';' and decoded one by
        // one. Pieces that decode to null are dropped, and a repeated cookie name keeps its last
        // value.
        return cookies.stream()
                .flatMap(cookiesValues -> Arrays.stream(cookiesValues.split(";")))
                .map(ClientCookieDecoder.LAX::decode)
                .filter(Predicates.notNull())
                .collect(Collectors.toMap(Cookie::name, Cookie::value, (existing, replacement) -> replacement));
    }

    private Map<String, String> headers(HttpHeaders headers) {
        // Names are lowercased, so a repeated header, or two names that differ only in case, keep
        // only the last value.
        return StreamSupport.stream(headers.spliterator(), false).collect(Collectors.toMap(entry -> entry.getKey().toLowerCase(), Map.Entry::getValue, (existing, replacement) -> replacement));
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // A fresh promise is used so the response event fires before the caller's promise
        // completes. ctx.pipeline() fires the event from the head, so every handler sees it; on
        // failure the cause is passed to the caller's promise and no event fires.
        ctx.write(msg, ctx.newPromise()).addListener(f -> {
            if (f.isSuccess()) {
                ctx.pipeline().fireUserEventTriggered(new ServiceSpanResponseEvent(msg));
                promise.setSuccess();
            } else {
                promise.setFailure(f.cause());
            }
        });
    }

    private Map<String, Object> params(Map<String, List<String>> parameters) {
        return parameters.entrySet().stream()
                .map(entry -> {
                    // Example: "?a=1&a=2&b=3" gives a as the list ["1","2"] and b as the plain
                    // string "3".
                    if (entry.getValue().size() == 1) {
                        return Maps.immutableEntry(entry.getKey(), entry.getValue().get(0));
                    }
                    return Maps.immutableEntry(entry.getKey(), entry.getValue());
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Any parseContentType(MediaType media, byte[] data) throws JDOMException, IOException {
        // MediaType.is only requires the parameters of the given type, so "application/json;
        // charset=utf-8" still matches.
        if (media.is(JSON)) {
            return JsonIterator.deserialize(data);
        } else if (media.is(APPLICATION_XML) || media.is(TEXT_XML)) {
            Document jdomDocument = getSafeSaxBuilder().build(new ByteArrayInputStream(data));
            Element element = jdomDocument.getRootElement();
            // The root element's name becomes the single top-level key.
            return Any.wrap(Collections.singletonMap(element.getName(), elementToAny(element)));
        } else if (media.is(MediaType.FORM_DATA)) {
            // The charset comes from the content type, with UTF-8 as the default. Passing false
            // means the whole text is read as parameters, with no path part.
            Charset charset = media.charset().or(CharsetUtil.UTF_8);
            QueryStringDecoder decoder = new QueryStringDecoder(new String(data, charset), charset, false);
            // As with the query string, a single value is flattened to a string and repeated
            // values stay a list.
            return Any.wrap(decoder.parameters().entrySet().stream()
                .map(param -> Maps.immutableEntry(param.getKey(), param.getValue().size() > 1 ? param.getValue() : param.getValue().get(0)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        } else if (Contents.isValidUtf8(data)) {
            return Any.wrap(new String(data, CharsetUtil.UTF_8));
        } else {
            return Any.wrap(Base64.getEncoder().encodeToString(data));
        }
    }

    private Any body(HttpRequest msg, ByteBuf content) throws JDOMException, IOException {
        // Reading moves only the slice's own reader index, not the request's.
        byte[] data = new byte[content.readableBytes()];
        content.readBytes(data);
        if (msg.headers().contains(HttpHeaderNames.CONTENT_TYPE)) {
            // A malformed Content-Type makes MediaType.parse throw, which takes the
            // release-and-close path in channelRead.
            MediaType media = MediaType.parse(msg.headers().get(HttpHeaderNames.CONTENT_TYPE));
            return parseContentType(media, data);
        } else if (Contents.isValidUtf8(data)) {
            return Any.wrap(new String(data, CharsetUtil.UTF_8));
        } else {
            return Any.wrap(Base64.getEncoder().encodeToString(data));
        }
    }

    private SAXBuilder getSafeSaxBuilder() {
        // The handler is shared across channels, so each thread gets its own builder from the
        // provider, created the first time it is needed.
        if (jdomBuilder.get() == null) {
            jdomBuilder.set(xml.get());
        }
        return jdomBuilder.get();
    }

    private Any elementToAny(Element element) {

        Map<String, Any> map = null;

        List<Element> childrens = element.getChildren();
        if (!childrens.isEmpty()) {
            for (Element child : childrens) {
                String name = child.getName();
                Any inner = elementToAny(child);
                map = add(map, name, inner);
            }
        }

        // An element with no child elements becomes its text value; attributes are not read.
        if (map == null) {
            return Any.wrap(element.getValue());
        }

        return Any.wrap(map);
    }

    private Map<String, Any> add(Map<String, Any> map, String name, Any inner) {
        if (map == null) {
            map = new HashMap<>();
        }
        if (map.containsKey(name)) {
            Any current = map.get(name);
            // Converted elements are only strings or maps, so an ARRAY here can only come from an
            // earlier duplicate. Example: <a><b>1</b><b>2</b><b>3</b></a> stores "1", then a list
            // ["1","2"], then adds "3" through asList().
            if (current.valueType() != ValueType.ARRAY) {
                List<Any> list = new ArrayList<>();
                list.add(map.get(name));
                list.add(inner);
                map.put(name, Any.wrap(list));
            } else {
                List<Any> list = current.asList();
                list.add(inner);
            }
        } else {
            map.put(name, inner);
        }

        return map;
    }
}

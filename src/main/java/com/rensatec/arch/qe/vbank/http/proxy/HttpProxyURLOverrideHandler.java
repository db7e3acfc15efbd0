/*
 * Rewrites HTTP traffic between the proxy and a backend in both directions. Outbound requests get
 * a Host header built from the target address, unless the channel's proxy options turn that off,
 * and a fixed Accept-Encoding value. On inbound full responses, every header value is scanned for
 * absolute http or https URLs, and so is the body when it is valid UTF-8. Each URL whose host and
 * port match a backend or proxy in the channel's namespace becomes a placeholder template keyed by
 * that entry. The template wrapper picked from the body's format escapes the text first and wraps
 * it afterwards.
 */
package com.rensatec.arch.qe.vbank.http.proxy;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.api.events.EventsApi;
import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.http.proxy.template.wrappers.TemplateWrapper;
import com.rensatec.arch.qe.vbank.http.proxy.template.wrappers.TemplateWrapperFactory;
import com.rensatec.arch.qe.vbank.http.utils.ByteBufToByteArray;
import com.rensatec.arch.qe.vbank.http.utils.ReplaceContentHttpResponse;
import com.rensatec.arch.qe.vbank.proxy.BackendProxyOptions;
import com.rensatec.arch.qe.vbank.proxy.Proxies;
import com.rensatec.arch.qe.vbank.proxy.client.ProxyBackendHandler;
import com.simplyti.service.clients.Address;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Can be shared across channels because the instance holds only final collaborators, and all
 * per-request data is read from channel attributes.
 */
@ChannelHandler.Sharable
public class HttpProxyURLOverrideHandler extends ChannelDuplexHandler {

    private final Backends backends;
    private final Proxies proxies;
    private final InternalLogger log = InternalLoggerFactory.getInstance(this.getClass());

    private static final String BACKEND_PROTOCOL = "\\${backend.%s.protocol}";
    private static final String BACKEND_HOST = "\\${backend.%s.host}";
    private static final String BACKEND_PORT = "\\${backend.%s.port}";
    private static final Pattern PATTERN_URL = Pattern.compile("(http(s)?:\\/\\/)([\\w.-]+(\\.[\\w\\.-]+)+|localhost)(:[\\d]{1,5})?");
    private final static String DEFAULT_HOST = "localhost";
    private static final String SUPPORTED_ENCODINGS = "deflate, gzip;q=1.0, *;q=0.5";
    private final TemplateWrapperFactory templateAdapterFactory;


    @Inject
    public HttpProxyURLOverrideHandler(Backends backends, Proxies proxies, TemplateWrapperFactory templateAdapterFactory) {
        this.backends = backends;
        this.proxies = proxies;
        this.templateAdapterFactory = templateAdapterFactory;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) msg;
            Address address = ctx.channel().attr(ProxyBackendHandler.TARGET_ADDRESS).get();
            BackendProxyOptions proxyOptions = ctx.channel().attr(ProxyBackendHandler.TARGET_OPTIONS).get();
            String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
            String backendName = ctx.channel().attr(VBankCloud.BACKEND_ATT).get();
            Backend backend = backends.get(namespace, backendName);

            // With no options on the channel the Host header is rewritten by default; only options
            // that disable rewriting keep the client's Host.
            boolean insertHeader = proxyOptions == null || proxyOptions.rewriteHostHeader();

            if (insertHeader) {
                request.headers().set(HttpHeaderNames.HOST, host(backend, address));
            }

            // set replaces any Accept-Encoding the client sent.
            request.headers().set(HttpHeaderNames.ACCEPT_ENCODING, SUPPORTED_ENCODINGS);
        }
        ctx.write(msg, promise);
    }

    /**
     * Omits the port only when it is the scheme default, judged by the backend's ssl flag. Port
     * 443 with ssl gives "svc", port 8080 without ssl gives "svc:8080", and port 80 with ssl gives
     * "svc:80".
     */
    private String host(Backend backend, Address address) {
        StringBuilder b = new StringBuilder(address.host());
        if ((address.port() == 80 && !backend.ssl()) || (address.port() == 443 && backend.ssl())) {
            return b.toString();
        } else {
            return b.append(':').append(address.port()).toString();
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Only aggregated responses are rewritten; any other message passes through untouched.
        if (msg instanceof FullHttpResponse) {
            String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
            FullHttpResponse response = (FullHttpResponse) msg;
            ctx.fireChannelRead(replaceUrlIntoFullResponse(namespace, response));
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    private FullHttpResponse replaceUrlIntoFullResponse(String namespace, FullHttpResponse response) {
        // Headers are rewritten in place before the body check, so they change even when a binary
        // body is returned as it was.
        replaceUrlIntoHeaders(namespace, response);
        byte[] bytes = ByteBufToByteArray.convert(response.content());
        if (EventsApi.isValidUTF8(bytes)) {
            String content = new String(bytes);
            String newContent = replaceUrl(namespace, content);
            if (newContent.equals(content)) {
                return response;
            } else {
                return ReplaceContentHttpResponse.requestReplaceContent(response, newContent);
            }
        }
        return response;
    }

    private void replaceUrlIntoHeaders(String namespace, FullHttpResponse response) {
        // Each header's rewritten values are collected into a set, so duplicate values under one
        // name collapse into one and their order is not kept.
        response.headers().names().forEach(name -> {
            Collection<String> value = response.headers().getAll(name).stream().map(c -> replaceUrl(namespace, c)).collect(Collectors.toSet());
            response.headers().set(name, value);
        });
    }

    private String replaceUrl(String namespace, String content) {

        TemplateWrapper templateWrapper = templateAdapterFactory.get(content);

        Matcher matcher = PATTERN_URL.matcher(content);

        Set<String> set = new HashSet<>();
        boolean replaced = false;

        // Collecting into a set resolves each distinct URL once, however often it appears.
        while (matcher.find()) {
            set.add(matcher.group());
        }

        // For plain text each existing "$" becomes "\$", while the placeholders inserted
        // afterwards stay unescaped; JSON and XML content is left as it is.
        String newContent = templateWrapper.escape(content);

        for (String url : set) {
            try {
                URI uri = new URI(url);
                // URI gives a null host for names it cannot parse as a server name, such as ones
                // with an underscore, which the pattern's \w admits; such URLs are looked up as
                // localhost.
                String host = (uri.getHost() != null) ? uri.getHost() : DEFAULT_HOST;
                Integer port = getPortFromUri(uri);
                // Backends are searched first and proxies only when no backend matches, so a
                // backend wins when both cover the same host and port.
                String key = getKeyByHostname(namespace, host, port);
                if (key != null) {
                    // For key "acct" this gives
                    // "${backend.acct.protocol}://${backend.acct.host}:${backend.acct.port}". The
                    // leading backslash in the formats stops replaceAll reading "$" as a group
                    // reference. The URL is matched as literal text, and not where a longer URL
                    // continues it with more host or port characters.
                    String replacement = buildStringReplacement(key);
                    newContent = newContent.replaceAll(Pattern.quote(url) + "(?![\\w.-]|:\\d)", replacement);
                    replaced = true;
                }

            } catch (URISyntaxException e) {
                log.warn(e.getMessage());
            }
        }

        // When nothing was replaced the original text is returned, without the escaping applied
        // above.
        return replaced ? templateWrapper.wrap(newContent) : content;
    }

    private String buildUrl(String protocol, String host, String port) {
        return protocol + "://" + host + ":" + port;
    }

    private String buildStringReplacement(String value) {
        String protocol = String.format(BACKEND_PROTOCOL, value);
        String host = String.format(BACKEND_HOST, value);
        String port = String.format(BACKEND_PORT, value);
        return buildUrl(protocol, host, port);
    }

    /**
     * Returns null when neither registry has an entry for the host and port, which makes
     * replaceUrl leave that URL alone.
     */
    private String getKeyByHostname(String namespace, String host, Integer port) {
        String key = null;
        Map.Entry<String, Backend> entry = this.backends.findEntryByHostnameAndPort(namespace, host, port);
        if (entry != null) {
            key = entry.getKey();
        }
        if (key == null) {
            key = this.proxies.findEntryByHostnameAndPort(namespace, host, port);
        }
        return key;
    }

    private Integer getPortFromUri(URI uri) {
        if (uri.getPort() == -1) {
            if (uri.getScheme().equalsIgnoreCase("https")) return 443;
            else return 80;
        }
        return uri.getPort();
    }


}

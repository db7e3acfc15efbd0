/*
 * Encodes service responses as full HTTP/1.1 responses on a Netty channel. Raw responses are
 * wrapped as they are. Data responses are written as JSON, XML or a one-part multipart body,
 * chosen by a content type taken from the protocol data headers, then the request's Accept header,
 * then JSON. Status, headers and cookies come from the response's protocol data, and headers set
 * by the body writer are applied after them. When CORS is on for the channel's namespace and
 * backend, requests that isVerifiedRequest does not flag get a wildcard allowed origin, and each
 * encode fires an event carrying the final status up the pipeline.
 */
package com.rensatec.arch.qe.vbank.http.coder;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.channel.events.ServiceOperationResponseEvent;
import com.rensatec.arch.qe.vbank.http.HttpConfig;
import com.rensatec.arch.qe.vbank.http.HttpProtocolConfig;
import com.rensatec.arch.qe.vbank.http.request.HttpServiceRequest;
import com.rensatec.arch.qe.vbank.response.DataServiceResponse;
import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.EmptyHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.PlatformDependent;
import io.vavr.control.Try;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance can sit in many pipelines at once, so the shared document builder is locked in
 * writeXml.
 */
@ChannelHandler.Sharable
public class HttpServiceResponseEncoder extends MessageToMessageEncoder<ServiceResponse> {
	/**
	 * An output key with this prefix becomes an attribute of the enclosing XML element, so
	 * ":attr.id" becomes attribute "id".
	 */
	private static final String ATTR_PREFIX = ":attr.";
	private final DocumentBuilder documentBuilder;
	private final TransformerFactory transformerFactory;
	/**
	 * Request header names treated as CORS defaults, compared ignoring case; any other name makes
	 * containsCustomHeader true.
	 */
	private static final Collection<String> CORS_DEFAULT_ALLOWED_HEADERS = ImmutableList.of(
			HttpHeaderNames.ACCEPT.toString(),
			HttpHeaderNames.ACCEPT_LANGUAGE.toString(),
			HttpHeaderNames.CONTENT_LANGUAGE.toString(),
			HttpHeaderNames.CONTENT_TYPE.toString(),
			HttpHeaderNames.CONTENT_LENGTH.toString(),
			HttpHeaderNames.CONNECTION.toString(),
			HttpHeaderNames.HOST.toString(),
			HttpHeaderNames.REFERER.toString(),
			HttpHeaderNames.USER_AGENT.toString());
			
	/**
	 * Compared to the whole Content-Type value ignoring case, so "text/plain; charset=utf-8" is
	 * not a default type.
	 */
	private static final Collection<String> CORS_DEFAULT_ALLOWED_CONTENT_TYPE = ImmutableList.of(
			HttpHeaderValues.APPLICATION_X_WWW_FORM_URLENCODED.toString(),
			HttpHeaderValues.MULTIPART_FORM_DATA.toString(),
			HttpHeaderValues.TEXT_PLAIN.toString());
	
	private static final List<String> ACCEPTABLE =  Arrays.asList("application/json", "application/xml", "multipart/form-data");
	// "\r\n" packed into a short
	private static final short CRLF_SHORT = 13 << 8 | 10;
	// ": " packed into a short
    private static final short COLON_AND_SPACE_SHORT = 58 << 8 | 32;
    /**
     * Read on every encode to decide whether CORS applies to the channel's namespace and backend.
     */
    private final HttpConfig config;
	
	@Inject
	public HttpServiceResponseEncoder(HttpConfig config) throws TransformerConfigurationException {
		this.config = config;
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Try.get rethrows whatever newDocumentBuilder throws, so construction fails if no builder
		// can be made.
		this.documentBuilder = Try.of(factory::newDocumentBuilder).get();
		this.transformerFactory = TransformerFactory.newInstance();
		// Applies to every transformer that writeXml later creates from this factory.
		transformerFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
	}
	
	@Override
	protected void encode(final ChannelHandlerContext ctx, ServiceResponse msg, final List<Object> out) throws Exception {
		// Computed for every message, but used only in the data branch for the body format and
		// Content-Type.
		final String contentType = this.findOutResponseContentType(msg);
		final ByteBuf content;
		HttpHeaders headers;
		if (msg instanceof RawServiceResponse) {
			// No Content-Type is added for raw bytes, so one comes only from the protocol data
			// headers.
			content = Unpooled.wrappedBuffer(((RawServiceResponse)msg).raw());
			headers = EmptyHttpHeaders.INSTANCE;
		} else if (msg instanceof DataServiceResponse){
			// Buffer from the channel allocator; the response owns it on success, and the catch
			// below releases it on failure.
			content = ctx.alloc().buffer();
			DataServiceResponse dataResponse = (DataServiceResponse)msg;
			// These headers are applied after the protocol data headers, so this Content-Type
			// wins; writeMultipart replaces it with one that carries the boundary.
			headers = new DefaultHttpHeaders().set(HttpHeaderNames.CONTENT_TYPE, contentType);
			// Any type containing "xml", such as application/xml or text/xml, is written as XML.
			// When the output cannot be written, the buffer is released and the connection closed.
			try {
				if (contentType.contains("xml")) {
					writeXml(dataResponse.output(), content);
				} else if (contentType.contains(HttpHeaderValues.MULTIPART_FORM_DATA.toString())) {
					writeMultipart(dataResponse.output(), content, headers);
				} else {
					// Every other type gets a JSON body under its own label, so a chosen
					// "text/plain" yields JSON sent as text/plain.
					JsonStream.serialize(dataResponse.output(), new ByteBufOutputStream(content));
				}
			} catch (Exception e) {
				content.release();
				ctx.close();
				throw e;
			}
		} else {
			// Neither raw nor data: empty body, with status, headers and cookies still taken from
			// protocol data.
			content = Unpooled.EMPTY_BUFFER;
			headers = EmptyHttpHeaders.INSTANCE;
		}
		final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status(msg.protocolData().get("status")), content);
		// setAll replaces headers with the same names, while cookies below use add so several
		// Set-Cookie headers can exist side by side.
		response.headers().setAll(headers(msg.protocolData().get("headers")));
		cookies(msg.protocolData().get("cookies")).forEach(header -> response.headers().add(header.getKey(), header.getValue()));
		response.headers().setAll(headers);
		// Always recomputed from the real body, overriding any Content-Length in protocol data.
		response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
		// Throws ClassCastException if the request is not an HTTP service request.
		final HttpServiceRequest request = (HttpServiceRequest) msg.request();
		final String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
		final String backend = ctx.channel().attr(VBankCloud.BACKEND_ATT).get();
		// With no config for this namespace and backend, no CORS header is added.
		final HttpProtocolConfig httpConfig = this.config.getConfig(namespace, backend);
		if (httpConfig != null && httpConfig.isCorsEnabled() && ! isVerifiedRequest(request.request())) {
			response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
		}
		// The response goes on with the caller's promise; the event carries only the status.
		out.add(response);
		// Fired inside encode, so handlers get the event before the response in out is passed on
		// for writing.
		ctx.pipeline().fireUserEventTriggered(new ServiceOperationResponseEvent(msg.request().operationRequest(), msg, protocolData(response)));
	}

	private void writeMultipart(Any output, ByteBuf content, HttpHeaders headers) {
		// Random 64-bit value in hex, new for each response; -1 would give "ffffffffffffffff".
		final String boundary = Long.toHexString(PlatformDependent.threadLocalRandom().nextLong());
		headers.set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.MULTIPART_FORM_DATA.toString() + "; boundary=" + boundary);
		final String preamble = "--" + boundary;
		// Body layout: "--b", CRLF, two part headers, a blank line, the JSON, CRLF, then "--b--".
		content.writeCharSequence(preamble, CharsetUtil.US_ASCII);
		content.writeShort(CRLF_SHORT);
		encodeHeader(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON, content);
		encodeHeader(HttpHeaderNames.CONTENT_DISPOSITION, "form-data; name=\"response\"", content);
		content.writeShort(CRLF_SHORT);
		JsonStream.serialize(output, new ByteBufOutputStream(content));
		content.writeShort(CRLF_SHORT);
		final String postamble = preamble + "--";
        content.writeCharSequence(postamble, CharsetUtil.UTF_8);
	}


	/**
	 * Writes "name: value" and a CRLF, using the packed shorts for the separators.
	 */
	private void encodeHeader(final CharSequence name, final CharSequence value, final ByteBuf  content) {
        content.writeCharSequence(name, CharsetUtil.US_ASCII);
        content.writeShort(COLON_AND_SPACE_SHORT);
        content.writeCharSequence(value, CharsetUtil.US_ASCII);
        content.writeShort(CRLF_SHORT);
    }
	
	
	/**
	 * Builds a DOM from the output, then serializes it with no XML declaration, using a new
	 * transformer on each call.
	 */
	private void writeXml(Any output, ByteBuf content) throws TransformerException {
		final Document document;
		// The builder is shared by all channels and is not safe for concurrent use.
		synchronized (documentBuilder) {
			document = documentBuilder.newDocument();
		}
		// The output must be an object with one non-attribute, non-array key at top level, because
		// scalars, arrays and attributes here would use the null parent.
		appendElement(document, null, output, null);		
		final Transformer transformer = this.transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(new ByteBufOutputStream(content)));
	}

	/**
	 * Order: Content-Type in the protocol data headers, then the first acceptable Accept entry,
	 * then application/json.
	 */
	private String findOutResponseContentType(ServiceResponse msg) {
		final String responseContentType = getResponseContentType(msg.protocolData());
		if (responseContentType != null) {
			return responseContentType;
		}
		final String preferedContentType = getPreferedContentType((HttpServiceRequest) msg.request());
		if (preferedContentType != null) {
			return preferedContentType;
		} 
		return HttpHeaderValues.APPLICATION_JSON.toString();
	}

	private String getPreferedContentType(final HttpServiceRequest request) {
		// For "text/html,application/xml" the result is "application/xml"; with no match the
		// result is null.
		final String acceptContentType = request.request().headers().get(HttpHeaderNames.ACCEPT);
		if (acceptContentType != null) {
			final Iterable<String> acceptList = Splitter.on(',').split(acceptContentType);
			return StreamSupport.stream(acceptList.spliterator(), false)
					.filter(content -> ACCEPTABLE.stream().anyMatch(accept -> accept.contains(content)))
					.findFirst()
					.orElse(null);
		}
		return null;
	}

	private String getResponseContentType(final Any protocolData) {
		// Looks up the lowercase key "content-type" under "headers"; a missing path yields
		// INVALID, and a "Content-Type" key is not found.
		final Any contentType = protocolData.get("headers", HttpHeaderNames.CONTENT_TYPE.toString());
		if (contentType.valueType() == ValueType.INVALID) {
			return null;
		}
		return contentType.toString();
	}
	
	
	/**
	 * True for a request with any non-default header, or for a POST whose Content-Type is present
	 * and non-default; a GET with only Host and Accept gives false.
	 */
	private boolean isVerifiedRequest(final FullHttpRequest request) {
		if (containsCustomHeader(request)) {
			return true;
		}
		return request.method().equals(HttpMethod.POST) && ! isDefaultContentType(request);
	}
	
	private boolean isDefaultContentType(final FullHttpRequest request) {
		// A missing Content-Type counts as non-default, so a POST without one is verified.
		if (! request.headers().contains(HttpHeaderNames.CONTENT_TYPE)) {
			return false;
		} 
		final String contentType = request.headers().get(HttpHeaderNames.CONTENT_TYPE);
		return CORS_DEFAULT_ALLOWED_CONTENT_TYPE.stream().anyMatch(contentType::equalsIgnoreCase);
	}
	
	private boolean containsCustomHeader(final FullHttpRequest request) {
		// One header outside the default list, such as Authorization, is enough.
		return StreamSupport.stream(request.headers().spliterator(), false).anyMatch(Predicates.not(this::isCorsDefaultHeaderAllowed));
	}
	
	private boolean isCorsDefaultHeaderAllowed(final Map.Entry<String, String> header) {
		return CORS_DEFAULT_ALLOWED_HEADERS.stream().anyMatch(header.getKey()::equalsIgnoreCase);
	}
	
	/**
	 * A string is parsed as a status line such as "404 Not Found" or "404"; a number goes through
	 * valueOf; anything else, including a missing field, gives 200.
	 */
	public static HttpResponseStatus status(final Any any) {
		if (any.valueType() == ValueType.STRING) {
			return HttpResponseStatus.parseLine(any.toString());
		} else if (any.valueType() == ValueType.NUMBER) {
			return HttpResponseStatus.valueOf(any.toInt());
		}
		return HttpResponseStatus.OK;
	}
	
	/**
	 * Each entry of an object becomes one Set-Cookie header holding only name=value; any other
	 * value yields no cookies.
	 */
	private HttpHeaders cookies(final Any any) {
		if (any.valueType() == ValueType.OBJECT) {
			final HttpHeaders headers = new DefaultHttpHeaders();
			final Any.EntryIterator entries = any.entries();
			while (entries.next()) {
				final String cookie = ServerCookieEncoder.LAX.encode(new DefaultCookie(entries.key(), entries.value().toString()));
				headers.add(HttpHeaderNames.SET_COOKIE, cookie);
			}
			return headers;
		}
		return EmptyHttpHeaders.INSTANCE;
	}

	/**
	 * Each entry of an object is added as a header with the value's string form; any other value
	 * yields no headers.
	 */
	public static HttpHeaders headers(Any any) {
		if (any.valueType() == ValueType.OBJECT) {
			final HttpHeaders headers = new DefaultHttpHeaders();
			final Map<String, Any> headersMap = any.asMap();
			headersMap.forEach((key, value) -> {
				headers.add(key, value.toString());
			});
			return headers;
		} 
		return EmptyHttpHeaders.INSTANCE;
	}

	/**
	 * Records only the status text, such as "200 OK", which status() can parse back.
	 */
	public static Any protocolData(FullHttpResponse response) {
		return Any.wrap(ImmutableMap.<String, String>builder()
				.put("status", response.status().toString())
				.build());
	}
	
	/**
	 * Object keys become child elements, array items become sibling elements named after their
	 * key, prefixed keys become attributes of the parent, and scalars become the parent's text, so
	 * {"a":{":attr.id":1,"b":[1,2]}} gives <a id="1"><b>1</b><b>2</b></a>.
	 */
	private void appendElement(Document document, Element parent, Any object, String currentTag) {
		if (object.valueType() == ValueType.OBJECT) {
			object.asMap().forEach((key, value) -> {
				if (value.valueType() == ValueType.ARRAY) {
					// Keeps the current parent and passes the key as the tag, so the items are
					// added as siblings under the parent.
					appendElement(document, parent, value, key);
				} else {
					if (key.startsWith(ATTR_PREFIX)) {
						parent.setAttribute(key.substring(ATTR_PREFIX.length()), value.toString());
					} else {
						final Element newElement = document.createElement(key);
						appendElement(document, newElement, value, null);
						// The parent is null only at the top level, where the element becomes the
						// document root.
						if (parent == null) {
							document.appendChild(newElement);
						} else {
							parent.appendChild(newElement);
						}
					}
				}
			});
		} else if (object.valueType() == ValueType.ARRAY) {
			object.asList().forEach(item -> {
				final Element newElement = document.createElement(currentTag);
				appendElement(document, newElement, item, null);
				parent.appendChild(newElement);
			});
		} else {
			// A scalar sets the parent's whole text content.
			parent.setTextContent(object.toString());
		}
		
	}
}

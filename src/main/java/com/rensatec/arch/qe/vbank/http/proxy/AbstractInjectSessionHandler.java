/*
 * Rewrites proxied HTTP responses so that a backend's session identifiers are captured and
 * replaced for each virtual session. decode reads the namespace, backend and session from channel
 * attributes and fires a recording event. When the backend defines locators, it then stores the
 * string values found at its session locators and rewrites the values found at its inject locators
 * in the body and the protocol data. For http backends and non-default sessions it also adds a
 * session cookie, and it writes the result back into the same FullHttpResponse. Subclasses adapt a
 * concrete response type through the abstract accessors and factory, and all per-request state
 * comes from channel attributes.
 */
package com.rensatec.arch.qe.vbank.http.proxy;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.channel.events.RecResponseEvent;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.rensatec.arch.qe.vbank.sessions.DataLocatorService;
import com.rensatec.arch.qe.vbank.sessions.InjectBackendSession;
import com.rensatec.arch.qe.vbank.sessions.SessionIdentifierService;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.ReferenceCounted;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * T is the response message this decoder accepts; the accessors below expose its body (data), its
 * protocol data (an object whose headers key holds the HTTP headers) and the underlying
 * FullHttpResponse, which this class rewrites in place.
 */
public abstract class AbstractInjectSessionHandler<T> extends MessageToMessageDecoder<T> {

	/**
	 * Prefix marking inject locators that address the response body; locators that start with a
	 * colon but not with this prefix address the protocol data instead.
	 */
	public static final String COLON_BODY = ":body";
	
	public static final String HEADERS = "headers";
	
	/**
	 * Lower-case name used both to skip the stored content-length entry when copying headers and
	 * to set the recomputed length.
	 */
	public static final String CONTENT_LENGTH_HEADER = "content-length";
	
	/**
	 * The logger is named after the concrete subclass, because getClass() is evaluated on the
	 * runtime instance.
	 */
	private final InternalLogger log = InternalLoggerFactory.getInstance(getClass());

	/**
	 * Looked up for each message by the namespace and backend names taken from the channel
	 * attributes.
	 */
	protected final Backends backends;

	protected final DataLocatorService dataLocatorService;

	private final SessionIdentifierService sessionIdentifierService;

	public AbstractInjectSessionHandler(Backends backends, DataLocatorService dataLocatorService,
			SessionIdentifierService sessionIdentifierService) {
		super();
		this.backends = backends;
		this.dataLocatorService = dataLocatorService;
		this.sessionIdentifierService = sessionIdentifierService;
	}

	/**
	 * MessageToMessageDecoder releases the incoming message after this returns, so every path adds
	 * a retained reference to out; otherwise the FullHttpResponse shared by input and output would
	 * be freed before downstream handlers read it.
	 */
	@Override
	protected void decode(ChannelHandlerContext ctx, T serviceResponse, List<Object> out) throws Exception {
		// NULL placeholders mark that no injection ran; buildServiceResponseModified treats NULL
		// as "use the original value".
		Any modifiedData = Any.wrapNull();
		Any modifiedProtocolData = Any.wrapNull();

		// These attributes must already be set on the channel; the session name is the key under
		// which every identifier is stored.
		final String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
		final String backend = ctx.channel().attr(VBankCloud.BACKEND_ATT).get();
		final String session = ctx.channel().attr(VBankCloud.SESSION_ATT).get();

		final Backend currentBackend = this.backends.get(namespace, backend);
		// Recorder
		ctx.pipeline().fireUserEventTriggered(new RecResponseEvent(
				getRequest(serviceResponse).operationRequest(), getServiceResponse(serviceResponse), getProtocolData(serviceResponse)));
		// The event above is fired before any change, so the recorder receives the backend's
		// original response and protocol data.
		final List<String> backendSessionLocators = currentBackend.backendSessionLocators();
		final List<InjectBackendSession> injectSessionLocators = currentBackend.injectedBackendSessionLocators();

		// With no locators of either kind, the response is forwarded unchanged and no content or
		// header rewriting happens.
		if (backendSessionLocators.isEmpty() && injectSessionLocators.isEmpty()) {
			out.add(retainResponse(serviceResponse));
			return;
		}

		// Extracting data
		Any data = getData(serviceResponse);
		Any protocolData = getProtocolData(serviceResponse);

		// Storing session identifiers
		if (!backendSessionLocators.isEmpty()) {
			// Body and protocol data are searched with the same locator list, so a locator can
			// match in either one.
			storeSessionLocatorValues(session, data, currentBackend);
			storeSessionLocatorValues(session, protocolData, currentBackend);
		}

		// Modifying public response with injectBackendSessionLocators
		if (!injectSessionLocators.isEmpty()) {
			// The two helpers split the list into disjoint parts: colon-prefixed non-body locators
			// apply to the protocol data, and everything else applies to the body.
			final List<InjectBackendSession> protocolSessionLocators = getProtocolInjectBackendSessions(
					injectSessionLocators);
			final List<InjectBackendSession> outputSessionLocators = getOutputInjectBackendSessions(injectSessionLocators);

			// Lookups read the unmodified data; each call returns its input unchanged when no
			// locator finds a string value.
			modifiedProtocolData = getCopyWithInsertedLocators(session, protocolSessionLocators, protocolData);
			modifiedData = getCopyWithInsertedLocators(session, outputSessionLocators, data);
		}

		modifiedProtocolData = ValueType.NULL.equals(modifiedProtocolData.valueType())
				/*
				 * It means that getCopy.... method was not invoked
				 */
				? addHttpSessionCookie(protocolData, session, currentBackend)
				: addHttpSessionCookie(modifiedProtocolData, session, currentBackend);

		// Build modified response
		final T modifiedResponse = buildServiceResponseModified(serviceResponse, modifiedData, modifiedProtocolData);

		out.add(retainResponse(modifiedResponse));
	}

	/**
	 * Acts only for http backends and non-default sessions, setting headers.Set-Cookie to
	 * vbank-session=<session>; for example, session s1 gives vbank-session=s1. When headers is an
	 * object, the value is written into it through the locator service; otherwise headers is
	 * replaced by a new object holding only Set-Cookie. In every other case the input is returned
	 * as is.
	 */
	protected Any addHttpSessionCookie(Any modifiedProtocolData, String session, Backend currentBackend) {
		if ("http".equals(currentBackend.type()) && !"default".equals(session)) {
			String setCookie = String.format("vbank-session=%s", session);
			if (ValueType.OBJECT.equals(modifiedProtocolData.get(HEADERS).valueType())) {
				modifiedProtocolData = this.dataLocatorService.writeValueIntoPath(modifiedProtocolData,
						HEADERS + ".Set-Cookie", setCookie);
			} else {
				Map<String, Any> httpProtocolData = modifiedProtocolData.asMap();
				Map<String, Any> setCookieContainer = new HashMap<>();
				setCookieContainer.put("Set-Cookie", Any.wrap(setCookie));
				httpProtocolData.put(HEADERS, Any.wrap(setCookieContainer));
				modifiedProtocolData = Any.wrap(httpProtocolData);
			}
		}
		return modifiedProtocolData;
	}

	/**
	 * Selects the locators meant for the body and turns the :body prefix into a path relative to
	 * the body. :body.account.id becomes account.id (six characters dropped), :body[0].id becomes
	 * [0].id (five dropped, keeping the bracket), and bare :body becomes $, the whole body.
	 * Locators without a leading colon pass through unchanged.
	 */
	protected List<InjectBackendSession> getOutputInjectBackendSessions(
			List<InjectBackendSession> injectSessionLocators) {
		return injectSessionLocators.stream()
				.filter(ibsl -> !ibsl.getLocator().startsWith(":") || ibsl.getLocator().startsWith(COLON_BODY))
				.map(ibsl -> {
					if (ibsl.getLocator().startsWith(":body.")) {
						return new InjectBackendSession(ibsl.getLocator().substring(6), ibsl.getReplacementRegex(),
								ibsl.getContentLocationRegex());
					} else if (ibsl.getLocator().startsWith(":body[")) {
						return new InjectBackendSession(ibsl.getLocator().substring(5), ibsl.getReplacementRegex(),
								ibsl.getContentLocationRegex());
					} else if (ibsl.getLocator().equals(":body")) {
						return new InjectBackendSession("$", ibsl.getReplacementRegex(), ibsl.getContentLocationRegex());
					} else {
						return ibsl;
					}
				}).collect(Collectors.toList());
	}

	/**
	 * Selects exactly the complement of getOutputInjectBackendSessions and strips only the leading
	 * colon, so :headers.Location becomes headers.Location, a path into the protocol data.
	 */
	protected List<InjectBackendSession> getProtocolInjectBackendSessions(
			List<InjectBackendSession> injectSessionLocators) {
		return injectSessionLocators.stream()
				.filter(ibsl -> ibsl.getLocator().startsWith(":") && !ibsl.getLocator().startsWith(COLON_BODY))
				.map(ibsl -> {
					String locator = ibsl.getLocator().substring(1);
					return new InjectBackendSession(locator, ibsl.getReplacementRegex(), ibsl.getContentLocationRegex());
				}).collect(Collectors.toList());
	}

	/**
	 * Stores, under the session, each value found at a backend session locator; only STRING values
	 * are kept, so missing paths, numbers and objects are ignored.
	 */
	protected void storeSessionLocatorValues(String session, Any data, Backend currentBackend) {
		for (String sessionLocator : currentBackend.backendSessionLocators()) {
			Any value = this.dataLocatorService.getValueFromPath(data, sessionLocator);
			if (ValueType.STRING.equals(value.valueType())) {
				String sessionIdentifier = value.toString();
				this.log.info(
						String.format("[BSL][Session: %s] identifier stored: (%s)", session, sessionIdentifier));
				this.sessionIdentifierService.addSessionIdentifier(session, sessionIdentifier);
			}
		}
	}

	/**
	 * Applies each inject locator in order, reading from the untouched output but writing into the
	 * accumulating copy, so later locators never see earlier replacements. Non-string values are
	 * skipped. With a content-location regex, only the matched fragment of the string is replaced;
	 * without one, the whole value is swapped for a generated identifier that is registered for
	 * the session before being written.
	 */
	Any getCopyWithInsertedLocators(String session, List<InjectBackendSession> injectSessionLocators, Any output) {
		Any merged = output;
		for (InjectBackendSession injectBackendSessionLocator : injectSessionLocators) {
			String locator = injectBackendSessionLocator.getLocator();
			Any originalValue = this.dataLocatorService.getValueFromPath(output, locator);
			if (ValueType.STRING.equals(originalValue.valueType())) {
				Pattern contentLocationPattern = injectBackendSessionLocator.getContentLocationRegex()
						.map(Pattern::compile).orElse(null);
				if (contentLocationPattern != null) {
					// Embedded content session
					Any previous = merged;
					merged = textToReplace(contentLocationPattern, originalValue)
							.map(tx -> mergedEmbeddedSession(injectBackendSessionLocator, tx, locator, originalValue,
									session, previous))
							.orElse(merged);
				} else {
					// regular response
					String replacementValue = this.sessionIdentifierService.generateSessionIdentifierWithReplacementRegex(
							injectBackendSessionLocator.getReplacementRegex(), session);
					this.log.info(String.format("[IBSL][Session: %s] Replacing (%s) with (%s) in locator (%s)", session,
							originalValue, replacementValue, locator));
					this.sessionIdentifierService.addSessionIdentifier(session, replacementValue);
					merged = this.dataLocatorService.writeValueIntoPath(merged, locator, replacementValue);
				}
			}
		}
		return merged;
	}

	private Any mergedEmbeddedSession(InjectBackendSession injectBackendSessionLocator, String toReplace,
			String locator, Any originalVal, String session, Any output) {

		String replacementValue = session;

		if (injectBackendSessionLocator.getContentLocationRegex().isPresent()) {
			replacementValue = this.sessionIdentifierService.generateSessionIdentifierWithReplacementRegex(
					injectBackendSessionLocator.getReplacementRegex(), session);
			this.sessionIdentifierService.addSessionIdentifier(session, replacementValue);
		}

		String embeddedSession = originalVal.as(String.class).replace(toReplace, replacementValue);
		this.log.info(String.format(
				"[IBSL][Session: %s] Replacing in content (%s) with (%s) in locator (%s)", session,
				toReplace, replacementValue, locator));
		if (ValueType.STRING.equals(output.valueType())) {
			return Any.wrap(embeddedSession);
		}
		return this.dataLocatorService.writeValueIntoPath(output, locator,
				embeddedSession);
	}

	/**
	 * Returns capture group 2 of the first match, so the pattern must define at least two groups;
	 * for example, (sid=)([a-z0-9]+) on a?sid=ab12 yields ab12. The result is empty when nothing
	 * matches or group 2 did not take part in the match.
	 */
	private Optional<String> textToReplace(Pattern pattern, Any originalValue) {
		Matcher matcher = pattern.matcher(originalValue.as(String.class));
		String toReplace = null;
		if (matcher.find()) {
			toReplace = matcher.group(2);
		}
		return Optional.ofNullable(toReplace);
	}

	/**
	 * Falls back to the original body or protocol data for any NULL argument, writes the body into
	 * the FullHttpResponse and rebuilds its headers. It then stores the recomputed length in the
	 * protocol data, so the new response object agrees with the bytes sent.
	 */
	private T buildServiceResponseModified(T serviceResponse, Any modifiedData, Any modifiedProtocolData) {

		FullHttpResponse fullResponse = getFullResponse(serviceResponse);

		modifiedData = modifiedData.valueType().equals(ValueType.NULL) ? getData(serviceResponse) : modifiedData;
		modifiedProtocolData = modifiedProtocolData.valueType().equals(ValueType.NULL)
				? getProtocolData(serviceResponse)
				: modifiedProtocolData;

		overwriteContent(fullResponse, modifiedData);
		// The length is the UTF-8 byte count, not the character count: {"a":"é"} has 9 characters
		// but 10 bytes, since é takes two.
		Integer modifiedDataBytesLength = getUtf8Bytes(modifiedData).length;
		overwriteHeaders(fullResponse, modifiedProtocolData, Optional.of(modifiedDataBytesLength));
		// Stored as a string under the lower-case key, the same name that overwriteHeaders skips
		// when copying.
		modifiedProtocolData = this.dataLocatorService.writeValueIntoPath(modifiedProtocolData, "$.headers.content-length",
				String.valueOf(modifiedDataBytesLength));

		return newServiceResponse(serviceResponse, modifiedProtocolData, modifiedData);
	}

	/**
	 * Rewinds the writer index to its mark (zero unless marked), sets the capacity to exactly the
	 * new length and writes the bytes, so the response keeps the same ByteBuf object holding only
	 * the new body.
	 */
	private void overwriteContent(FullHttpResponse fullResponse, Any modifiedData) {
		// Overwrite content
		ByteBuf buf = fullResponse.content();
		byte[] modifiedBytes = getUtf8Bytes(modifiedData);

		buf.resetWriterIndex();
		buf.capacity(modifiedBytes.length);
		buf.ensureWritable(modifiedBytes.length, true);
		buf.writeBytes(modifiedBytes);
	}

	private byte[] getUtf8Bytes(Any data) {
		return data.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Clears every existing header and copies each entry of protocolData.headers as a string,
	 * except the exact key content-length, then sets the recomputed length. Netty header names are
	 * case-insensitive, so set also replaces a Content-Length entry copied under another casing.
	 */
	private void overwriteHeaders(FullHttpResponse fullResponse, Any modifiedProtocolData, Optional<Integer> contentLength) {
		// Overwrite headers
		fullResponse.headers().clear();
		modifiedProtocolData.get(HEADERS).asMap().entrySet().stream()
			.filter(e -> e.getKey().compareTo(CONTENT_LENGTH_HEADER) != 0)
			.forEach(e -> {
			fullResponse.headers().add(e.getKey(), e.getValue().toString());
		});
		contentLength.ifPresent(l -> fullResponse.headers().set(CONTENT_LENGTH_HEADER, l));
	}

	/**
	 * Builds the outgoing message from the original plus the rewritten protocol data and body.
	 */
	protected abstract T newServiceResponse(T serviceResponse, Any modifiedProtocolData, Any modifiedData);

	protected abstract Any getData(T serviceResponse);

	protected abstract Any getProtocolData(T serviceResponse);

	protected abstract FullHttpResponse getFullResponse(T serviceResponse);

	protected abstract ServiceResponse getServiceResponse(T serviceResponse);

	protected abstract ServiceRequest getRequest(T serviceResponse);

	/**
	 * Must increment the reference count and return the object to emit, because the decoder
	 * releases its input after decode.
	 */
	protected abstract ReferenceCounted retainResponse(T serviceResponse);

}

/*
 * Outbound Netty encoder that rewrites data and raw service responses to track backend sessions.
 * It uses the namespace, backend and session attributes the decode side left on the channel. First
 * it records every string found at the backend's session locators, in both body and protocol data.
 * Then it replaces values at the inject locators with generated identifiers, which it also
 * records: colon-prefixed locators target protocol data, and the rest or :body ones target the
 * body. For http backends with a non-default session it adds a vbank-session Set-Cookie header,
 * then emits the original response or a rebuilt one of the same kind.
 */
package com.rensatec.arch.qe.vbank.channel;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.response.DataServiceResponse;
import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.rensatec.arch.qe.vbank.sessions.DataLocatorService;
import com.rensatec.arch.qe.vbank.sessions.InjectBackendSession;
import com.rensatec.arch.qe.vbank.sessions.SessionIdentifierService;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Injects session data according to backend specification {@link Backend}
 * Service responses:
 * - {@link Backend#backendSessionLocators()}, parse and extract the session values present in the message and store them.
 * - {@link Backend#injectedBackendSessionLocators()}, replaces the values at the specified locators with generated session identifiers and stores them.
 * The session declared in {@link ChannelHandlerContext#channel()} will be used to access or store session identifiers.
 */
@ChannelHandler.Sharable
public class InjectSessionDataHandler extends MessageToMessageEncoder<ServiceResponse> {
	/**
	 * Prefix that sends an inject locator to the body; any other leading colon sends it to
	 * protocol data.
	 */
	public static final String COLON_BODY = ":body";
	public static final String HEADERS = "headers";
	private final Backends backends;
	private final InternalLogger log =  InternalLoggerFactory.getInstance(getClass());
	private final DataLocatorService dataLocatorService;
	private final SessionIdentifierService sessionIdentifierService;

	@Inject
	public InjectSessionDataHandler(Backends backends, DataLocatorService dataLocatorService,
			SessionIdentifierService sessionIdentifierService) {
		this.backends = backends;
		this.dataLocatorService = dataLocatorService;
		this.sessionIdentifierService = sessionIdentifierService;
	}

	@Override
	public boolean acceptOutboundMessage(Object msg) throws Exception {
		// Only these two response kinds are encoded; the encoder writes any other message on
		// untouched.
		return msg instanceof DataServiceResponse || msg instanceof RawServiceResponse;
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, ServiceResponse serviceResponse, List<Object> list) throws Exception {

		// A NULL value means "not modified"; later steps fall back to the original content for any
		// part still NULL.
		Any modifiedData = Any.wrapNull();
		Any modifiedProtocolData = Any.wrapNull();

		String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
		String backend = ctx.channel().attr(VBankCloud.BACKEND_ATT).get();
		String session = ctx.channel().attr(VBankCloud.SESSION_ATT).get();
		
		Backend currentBackend = backends.get(namespace, backend);
		List<String> backendSessionLocators = currentBackend.backendSessionLocators();
		List<InjectBackendSession> injectSessionLocators = currentBackend.injectedBackendSessionLocators();
				
		// For raw responses the bytes are decoded as UTF-8 and wrapped as one string value, not
		// parsed, so locators work against that string.
		Any data = getServiceResponseData(serviceResponse);
		Any protocolData = serviceResponse.protocolData();
		
		//##When backendsession locator exist, extracts all the values and store them in the alias map (session id, value)
		if (!backendSessionLocators.isEmpty()) {
			
			// Body and protocol data are scanned with the same locators, and each string found is
			// stored under the current session.
			storeSessionLocatorValues(session, data, currentBackend);
			storeSessionLocatorValues(session, protocolData, currentBackend);
		}
		
		
		if (!injectSessionLocators.isEmpty()) {
			
			List<InjectBackendSession> protocolSessionLocators = getProtocolInjectBackendSessions(injectSessionLocators);
			List<InjectBackendSession> outputSessionLocators = getOutputInjectBackendSessions(injectSessionLocators);
			
			//## Modify protocol data
			modifiedProtocolData = getCopyWithInsertedLocators(session, protocolSessionLocators, protocolData);
			
			//## Modify body
			modifiedData = getCopyWithInsertedLocators(session, outputSessionLocators, data);
		}
		
		// The cookie step builds on the injected protocol data when there is any, otherwise on the
		// original, so changes from both steps are kept.
		modifiedProtocolData = ValueType.NULL.equals(modifiedProtocolData.valueType()) ?
									addHttpSessionCookie(protocolData, session, currentBackend) :
									addHttpSessionCookie(modifiedProtocolData, session, currentBackend);


		// The original response is forwarded only when neither part changed; otherwise unchanged
		// parts are taken from the original during rebuilding.
		if (ValueType.NULL.equals(modifiedData.valueType()) && ValueType.NULL.equals(modifiedProtocolData.valueType())) {
			list.add(serviceResponse);
		} else {
			ServiceResponse modifiedResponse = buildServiceResponseModified(serviceResponse, modifiedData, modifiedProtocolData);
			list.add(modifiedResponse);
		}
	}

	/**
	 * Only for http backends with a non-default session. Session "abc" gives "vbank-session=abc",
	 * added to the headers object, or as a new one holding only Set-Cookie.
	 */
	private Any addHttpSessionCookie(Any modifiedProtocolData, String session, Backend currentBackend) {
		if ("http".equals(currentBackend.type()) && !"default".equals(session)) {
			String setCookie = String.format("vbank-session=%s", session);
			Map<String, Any> httpProtocolData = modifiedProtocolData.asMap();
			// Existing headers are copied into a new map, so an earlier Set-Cookie is overwritten
			// and other headers are kept; a headers value that is not an object is replaced by a
			// map holding only Set-Cookie.
			Map<String, Any> setCookieContainer = ValueType.OBJECT.equals(modifiedProtocolData.get(HEADERS).valueType()) ?
					new HashMap<>(modifiedProtocolData.get(HEADERS).asMap()) : new HashMap<>();
			setCookieContainer.put("Set-Cookie", Any.wrap(setCookie));
			httpProtocolData.put("headers", Any.wrap(setCookieContainer));
			modifiedProtocolData = Any.wrap(httpProtocolData);
			
		}
		return modifiedProtocolData;
	}

	private ServiceResponse buildServiceResponseModified(ServiceResponse serviceResponse, Any modifiedData, Any modifiedProtocolData) {
		ServiceResponse serviceResponseModified;
		if (serviceResponse instanceof RawServiceResponse) {
			RawServiceResponse rawServiceResponse = (RawServiceResponse) serviceResponse;
			// A modified raw body is turned back into UTF-8 bytes from its string form.
			byte[] modifiedRawData = modifiedData.valueType().equals(ValueType.NULL) ?
					rawServiceResponse.raw() :
					modifiedData.toString().getBytes(CharsetUtil.UTF_8);
			modifiedProtocolData = modifiedProtocolData.valueType().equals(ValueType.NULL) ? serviceResponse.protocolData() : modifiedProtocolData;
			serviceResponseModified = new RawServiceResponse(serviceResponse.request(), modifiedProtocolData, modifiedRawData, serviceResponse.source());
		} else {
			DataServiceResponse dataServiceResponse = (DataServiceResponse) serviceResponse;
			// The same NULL fallback keeps the original output and protocol data when only one
			// side changed.
			modifiedData = modifiedData.valueType().equals(ValueType.NULL) ? dataServiceResponse.output() : modifiedData;
			modifiedProtocolData = modifiedProtocolData.valueType().equals(ValueType.NULL) ? serviceResponse.protocolData() : modifiedProtocolData;
			serviceResponseModified = new DataServiceResponse(serviceResponse.request(), modifiedProtocolData, modifiedData, serviceResponse.source());
		}
		return serviceResponseModified;
	}

	private Any getServiceResponseData(ServiceResponse serviceResponse) {
		Any serviceResponseData;
		if (serviceResponse instanceof RawServiceResponse) {
			RawServiceResponse rawServiceResponse = (RawServiceResponse) serviceResponse;
			serviceResponseData = Any.wrap(new String(rawServiceResponse.raw(), CharsetUtil.UTF_8));
		} else {
			DataServiceResponse dataServiceResponse = (DataServiceResponse) serviceResponse;
			serviceResponseData = dataServiceResponse.output();
		}
		return serviceResponseData;
	}

	private List<InjectBackendSession> getOutputInjectBackendSessions(List<InjectBackendSession> injectSessionLocators) {
		// Keeps locators without a leading colon and those starting with :body, then strips the
		// prefix. ":body.items" becomes "items" (substring 6 drops ":body."), ":body[0]" becomes
		// "[0]" (substring 5 keeps the bracket), and ":body" alone becomes the root "$". Others,
		// such as ":bodyX", are kept as they are.
		return injectSessionLocators
				.stream()
				.filter(ibsl -> !ibsl.getLocator().startsWith(":") || ibsl.getLocator().startsWith(COLON_BODY))
				.map(ibsl -> {
					if(ibsl.getLocator().startsWith(COLON_BODY + ".")) {
						return new InjectBackendSession(ibsl.getLocator().substring(6), ibsl.getReplacementRegex(), ibsl.getContentLocationRegex());
					} else if(ibsl.getLocator().startsWith(COLON_BODY + "[")) {
						return new InjectBackendSession(ibsl.getLocator().substring(5), ibsl.getReplacementRegex(), ibsl.getContentLocationRegex());
					} else if(ibsl.getLocator().equals(COLON_BODY)) {
						return new InjectBackendSession("$", ibsl.getReplacementRegex(), ibsl.getContentLocationRegex());
					} else {
						return ibsl;
					}
				})
				.collect(Collectors.toList());
	}

	private List<InjectBackendSession> getProtocolInjectBackendSessions(List<InjectBackendSession> injectSessionLocators) {
		// Keeps colon-prefixed locators that are not :body ones and drops the colon, so
		// ":headers.token" becomes "headers.token".
		return injectSessionLocators
				.stream()
				.filter(ibsl -> ibsl.getLocator().startsWith(":") && !ibsl.getLocator().startsWith(COLON_BODY))
				.map(ibsl -> {
					String locator = ibsl.getLocator().substring(1);
					return new InjectBackendSession(locator, ibsl.getReplacementRegex(), ibsl.getContentLocationRegex());
				}).collect(Collectors.toList());
	}

	private void storeSessionLocatorValues(String session, Any data, Backend currentBackend) {
		for (String sessionLocator : currentBackend.backendSessionLocators()) {
			Any value = dataLocatorService.getValueFromPath(data, sessionLocator);
			if (ValueType.STRING.equals(value.valueType())) {
				String sessionIdentifier = value.toString();
				log.info(String.format("[BSL][Session: %s] identifier stored: (%s)", session, sessionIdentifier));
				sessionIdentifierService.addSessionIdentifier(session, sessionIdentifier);
			}
		}
	}

	/**
	 * For every inject locator holding a string value: when a content location regex is defined, only the matched
	 * part of the value is replaced; otherwise the whole value is replaced with a generated session identifier,
	 * which is stored for the session.
	 */
	Any getCopyWithInsertedLocators(String session, List<InjectBackendSession> injectSessionLocators, Any output) {

		// Writes build up in merged, but each value is read from the unmodified input, so a later
		// locator sees content as it was before earlier replacements.
		Any merged = output;
		for (InjectBackendSession injectBackendSessionLocator : injectSessionLocators) {
			String locator = injectBackendSessionLocator.getLocator();
			Any originalValue = dataLocatorService.getValueFromPath(output, locator);
			if (ValueType.STRING.equals(originalValue.valueType())) {
				
				// The content location regex is compiled on every call with RE2J.
				Pattern contentLocationPattern = injectBackendSessionLocator.getContentLocationRegex().map(Pattern::compile).orElse(null);
				if (contentLocationPattern != null) {
					// merged is copied to previous because the lambda needs an effectively final
					// variable; when the regex does not match, merged stays as it was.
					Any previous = merged;
					merged = textToReplace(contentLocationPattern, originalValue).map(tx -> mergedEmbeddedSession(injectBackendSessionLocator, tx, locator, originalValue, session, previous))
							.orElse(merged);
				} else {
					// A fresh identifier is generated from the replacement regex, stored for the
					// session, then written over the whole value.
					String replacementValue = sessionIdentifierService.generateSessionIdentifierWithReplacementRegex(injectBackendSessionLocator.getReplacementRegex(), session);
					log.info(String.format("[IBSL][Session: %s] Replacing (%s) with (%s) in locator (%s)", session, originalValue, replacementValue, locator));
					sessionIdentifierService.addSessionIdentifier(session, replacementValue);
					
					merged = dataLocatorService.writeValueIntoPath(merged, locator, replacementValue);
				}
			}
		}
		return merged;
	}

	private Any mergedEmbeddedSession(InjectBackendSession injectBackendSessionLocator, String toReplace, String locator, Any originalVal, String session, Any output) {
		String replacementValue = session;
		
		// The identifier generated from the replacement regex is stored for the session before it
		// is substituted.
		if (injectBackendSessionLocator.getContentLocationRegex().isPresent()) {
			replacementValue = sessionIdentifierService.generateSessionIdentifierWithReplacementRegex(injectBackendSessionLocator.getReplacementRegex(), session);
			sessionIdentifierService.addSessionIdentifier(session, replacementValue);
		}
		
		// String.replace swaps every occurrence: with matched text "ABC" and replacement "S1",
		// "id=ABC;x=ABC" becomes "id=S1;x=S1".
		String embeddedSession = originalVal.as(String.class).replace(toReplace, replacementValue);

		log.info(String.format("[IBSL][Session: %s] Replacing in content (%s) with (%s) in locator (%s)", session, toReplace, replacementValue, locator));
		// When the whole output is a string, as with a raw body, the rewritten string replaces it
		// instead of being written at a path.
		if (ValueType.STRING.equals(output.valueType())) {
			return Any.wrap(embeddedSession);
		}
		return dataLocatorService.writeValueIntoPath(output, locator, embeddedSession);
	}

	private Optional<String> textToReplace(Pattern p, Any originalValue) {
		Matcher m = p.matcher(originalValue.as(String.class));
		String toReplace = null;
		// Only the first match is used, and the pattern needs a second capture group:
		// "(token=([A-Z]+))" on "token=ABC" gives "ABC".
		if (m.find()) {
			// The regex will have an inner regex ... the ordinal positions will be group 1 (full group), group 2 (inner group)
			toReplace = m.group(2);
		}
		return Optional.ofNullable(toReplace);
	}
}

/*
 * Inbound Netty handler that works out which session a request belongs to and records it on the
 * channel for later handlers. It reads the namespace and backend attributes an earlier handler
 * left on the channel and looks up that Backend. It tries the backend's session locators against
 * the request data, then checks a vbank-session cookie. The result goes into the session attribute
 * before the unchanged message is passed on, and InjectSessionDataHandler later reads that
 * attribute on the outbound side.
 */
package com.rensatec.arch.qe.vbank.channel;

import com.rensatec.arch.qe.vbank.VBankCloud;
import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.rensatec.arch.qe.vbank.backends.Backends;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.sessions.DataLocatorService;
import com.rensatec.arch.qe.vbank.sessions.SessionIdentifierService;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

/**
 * Decode session data according to backend definition {@link Backend}
 * Request messages:
 * - will not be modified. 
 * Defined in the data path or in the protocol headers:
 * - {@link Backend#backendSessionLocators()}, obtain the session identifier values and resolve the session associated with them
 */
@ChannelHandler.Sharable
public class DecodeSessionDataHandler extends SimpleChannelInboundHandler<ServiceRequest<?>> {

    private final Backends backends;
    private final DataLocatorService dataLocatorService;
    private final SessionIdentifierService sessionIdentifierService;
    private final InternalLogger log = InternalLoggerFactory.getInstance(getClass());

    @Inject
    public DecodeSessionDataHandler(Backends backends, DataLocatorService dataLocatorService,
                                    SessionIdentifierService sessionIdentifierService) {
        // Auto-release is off because the message is forwarded to the next handler, which then
        // owns its release.
        super(false);
        this.backends = backends;
        this.dataLocatorService = dataLocatorService;
        this.sessionIdentifierService = sessionIdentifierService;
    }
    
    /**
     * Based on the backend session locator from the backendsession locator list, obtains the session identifier present, if any
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ServiceRequest<?> msg) throws Exception {
        // Both attributes must already be set; they are passed unchecked to backends.get.
        String namespace = ctx.channel().attr(VBankCloud.NAMESPACE_ATT).get();
        String backend = ctx.channel().attr(VBankCloud.BACKEND_ATT).get();
        String session = getSession(msg, namespace, backend);
        // The session is set before firing so that handlers further down the pipeline read the
        // resolved value.
        ctx.channel().attr(VBankCloud.SESSION_ATT).set(session);
        ctx.fireChannelRead(msg);
    }
    
    private String getSession(ServiceRequest<?> msg, String namespace, String backend) {
    	
        // Starts as "default" and keeps that value when neither a locator nor the cookie maps to a
        // known session; the encoder then adds no session cookie.
        String session = "default";
        Backend currentBackend = backends.get(namespace, backend);

        List<String> backendSessionLocators = dataLocatorService.getLocatorsWithoutColon(currentBackend.backendSessionLocators());
		session = getSessionFromLocatorsInMessage(msg, session, backendSessionLocators);
		// The cookie runs after the locators, so a session resolved from the cookie replaces one
		// found through a locator.
		session = getSessionFromDefaultCookieLocator(msg, session);
		
		log.info(String.format("Using session identifier: %s", session));
		return session;
	}

	private String getSessionFromLocatorsInMessage(ServiceRequest<?> msg, String session, List<String> backendSessionLocators) {
		if (!backendSessionLocators.isEmpty()) {
			// Locator order sets priority: only string values count, and the first value the
			// identifier service maps to a session ends the loop.
			for (String locator : backendSessionLocators) {
				Any sessionCandidate = dataLocatorService.getValueFromPath(msg.data(), locator);
				if (ValueType.STRING.equals(sessionCandidate.valueType())) {
					String sessionCandidateValue = sessionCandidate.toString();
					log.info(String.format("Session candidate found [%s]: in locator: [%s]", sessionCandidateValue, locator));
					
					// A value with no known session is skipped and the next locator is tried.
					Optional<String> sessionIdentifier = sessionIdentifierService.getSessionForValue(sessionCandidateValue);
					if (sessionIdentifier.isPresent()) {
						session = sessionIdentifier.get();
						break;
					}
				}

			}
		}
		return session;
	}

	private String getSessionFromDefaultCookieLocator(ServiceRequest<?> msg, String session) {
		// The cookie header is parsed only when it is a single string, every cookie of it.
		Any cookie = dataLocatorService.getValueFromPath(msg.data(), "headers.cookie");
		// A cookie header that is missing or not a string leaves the session unchanged.
		if (ValueType.STRING.equals(cookie.valueType())) {
			// The LAX decoder is lenient about cookie syntax, so loosely formed headers still give
			// cookies.
			Set<Cookie> cookies = ServerCookieDecoder.LAX.decode(cookie.toString());
			for (Cookie extractedCookies : cookies) {
				// The name match is case-sensitive; the first vbank-session cookie that maps to a
				// known session wins.
				if (extractedCookies.name().equals("vbank-session")) {
					String sessionCandidateValue = extractedCookies.value();
					Optional<String> sessionIdentifier = sessionIdentifierService.getSessionForValue(sessionCandidateValue);
					log.info(String.format("Session candidate found [%s]: in locator: [%s]", sessionCandidateValue, "headers.cookie.vbank-session"));
					if (sessionIdentifier.isPresent()) {
						  session = sessionIdentifier.get();
						break;
					  }
				}
			}
		}
		return session;
	}
}

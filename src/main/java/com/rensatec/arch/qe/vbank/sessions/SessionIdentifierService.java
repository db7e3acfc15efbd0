package com.rensatec.arch.qe.vbank.sessions;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.mifmif.common.regex.Generex;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NoArgsConstructor;

/**
 * Keeps a track or the imported session identifiers in the proxy backends when those come in the client responses.
 * This service helps also to search a particular session id in the entire session ids cache.
 */
@NoArgsConstructor
public class SessionIdentifierService {

    private final InternalLogger log = InternalLoggerFactory.getInstance(getClass());
    /**
     * globally shared for all the types of sessions a key will identify a protocol and namespace,
     * and value will be a set of session ids as strings.
     */
    private final Map<String, Set<String>> sessionIdentifiers = Maps.newConcurrentMap();

    /**
     * Associates an imported session identifier as it will be used in the backend for a certain protocol and namespace.
     *
     * @param namespace         the session namespace
     * @param sessionIdentifier the session identifier as it is extracted from a client response
     *                          (but the backend will use not the same, but something equivalent).
     */
    public void addSessionIdentifier(String namespace, String sessionIdentifier) {
        if (sessionIdentifiers.containsKey(namespace)) {
            Set<String> sessionIdentifiersSet = sessionIdentifiers.get(namespace);
            sessionIdentifiersSet.add(sessionIdentifier);
        } else {
            Set<String> sessionIdentifiersSet = Sets.newConcurrentHashSet();
            sessionIdentifiersSet.add(sessionIdentifier);
            // merge keeps a set another thread put in the meantime
            sessionIdentifiers.merge(namespace, sessionIdentifiersSet, (existing, added) -> {
                existing.addAll(added);
                return existing;
            });
        }
        log.info("Added session identifier {} for session {}", sessionIdentifier, namespace);
    }

    /**
     * Removes all the session identifiers associated to a certain protocol and namespace.
     *
     * @param namespace the session namespace
     */
    public void removeSessionIdentifiers(String namespace) {
        if (sessionIdentifiers.containsKey(namespace)) {
            sessionIdentifiers.remove(namespace);
        }
    }

    /**
     * Returns the namespace where the passed value can be found.
     *
     * @param value the value as it appeared in the client request (i.e. JWT token)
     * @return the Optional protocol and namespace where the passed value can be found as a substring of any
     * of the tracked session ids.
     */
    public Optional<String> getSessionForValue(String value) {
        for (Map.Entry<String, Set<String>> entry : sessionIdentifiers.entrySet()) {
            for (String token : entry.getValue()) {
                if (token.contains(value)) {
                    return Optional.of(entry.getKey());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The session identifier as it will be used in the backend is created from here.
     *
     * @param replacementRegex the regex used to generate the new value
     * @param content          the content that will be sent in the backend
     * @return a random value generated from the regex, or the same content if there is no regex or it is not valid
     */
    public String generateSessionIdentifierWithReplacementRegex(Optional<String> replacementRegex, String content) {
        String valueToInsert = content;
        if (replacementRegex.isPresent()) {
            if (Generex.isValidPattern(replacementRegex.get())) {
                Generex generex = new Generex(replacementRegex.get());
                valueToInsert = generex.random();
            } else {
                log.debug(String.format("Cannot generate session identifier with the provided expression %s", replacementRegex));
            }
        }

        return valueToInsert;
    }

    public Map<String, Set<String>> getAll() {
        return ImmutableMap.copyOf(sessionIdentifiers);
    }
}

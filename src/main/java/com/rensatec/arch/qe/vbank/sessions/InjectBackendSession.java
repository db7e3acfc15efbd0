package com.rensatec.arch.qe.vbank.sessions;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Class that wraps the information needed for a certain service to inject session data into a
 * particular client request.
 */
@AllArgsConstructor
public class InjectBackendSession {
    /**
     * The ':'-prefixed locator where the session data will be injected.
     */
    @Getter
    private String locator;
    /**
     * The regular expression used as substitution for the proxy session data when it's received
     * from the proxy server.
     */
    @Getter
    private Optional<String> replacementRegex;
    /**
     * The regular expression used to identify the location of the proxy session data
     */
    @Getter
    private Optional<String> contentLocationRegex;
}

package com.rensatec.arch.qe.vbank.cics.domain;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Header for pervasive channels.
 */
@Builder
@Getter
@Accessors(fluent = true)
public class PS10InputHeader implements CICSInputSHeader {
    /**
     * All fields are final and set only through the builder. Any String left unset stays null.
     */
    private final String accountingTerminal; 
    // Last user modifier of the record
    private final String user;
    //(Client) DAS contract ID. 
    private final String clientContractId;
    private final String transactionCode;
    private final String channel;
    /**
     * A primitive, so leaving it unset in the builder gives the zero char.
     */
    private final char language;
    // User matching the real requester of the service
    private final String userLogon; 
    // Classifies what is referenced by field userLogon
    private final String accessCode;
    private final String managerUser; 
    private final String parentSpan; 
    private final String traceId; 
    private final String registryId; 
    // Integrating application
    private final String aap;
    // Digital application
    private final String app;
    private final String userOrigin;
    private final String ipOrigin;
    private final String userAgent;
    private final String authFlag;
    private final String authNumber; 
    private final String startDate;
    private final String startTime;
    /**
     * A primitive, so an unset builder value gives 0, not null.
     */
    private final int timeout;
}

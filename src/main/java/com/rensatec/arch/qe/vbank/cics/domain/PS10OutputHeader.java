/*
 * Holds a response header created through a Lombok builder and read through fluent getters named
 * after each field. Unlike the input headers, its fields are not final.
 */
package com.rensatec.arch.qe.vbank.cics.domain;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
public class PS10OutputHeader implements CICSOutputSHeader {
    private PS10ResponseType responseType;
    private String clientId;
    private String userLogon;
    private String accessCode;
    // Unique identifier of the execution
    private String uuid;
    // Client who alters DAS records.
    private String userAgent; 
    private String authFlag;
    private String authNumber; 
    private String executionTime;
}

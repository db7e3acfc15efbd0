/*
 * Reply header filled only through its Lombok builder, with fluent getters for the response type,
 * the process-control flag and the sequence number.
 */
package com.rensatec.arch.qe.vbank.cics.domain;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Header of response.
 */
@Builder
@Accessors(fluent = true)
public class PS9OutputHeader implements CICSOutputSHeader {

    @Getter
    private PS9ResponseType responseType;
    @Getter
    private ProcessControll processControl;
    @Getter
    private String sequenceNumber;

}

/*
 * Holds the single CICS option: whether a connection stays open after a stop event.
 */
package com.rensatec.arch.qe.vbank.cics;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@AllArgsConstructor
public class CICSConfig {

    @Getter
    private final boolean connectionKeepAlive;

}

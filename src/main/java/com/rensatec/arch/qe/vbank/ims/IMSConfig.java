/*
 * Holds the client id prefix given to IMSModule; the prefix is null when the module is built with
 * its no-argument constructor.
 */
package com.rensatec.arch.qe.vbank.ims;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@RequiredArgsConstructor @Getter @Accessors(fluent=true)
public class IMSConfig {

	private final String clientIdPrefix;	
}

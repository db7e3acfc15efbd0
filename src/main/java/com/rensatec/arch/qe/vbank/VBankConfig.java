/*
 * Immutable settings created through a Lombok builder, holding only the verbose flag read via
 * verbose().
 */
package com.rensatec.arch.qe.vbank;

import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public class VBankConfig {

	private final boolean verbose;
	
}

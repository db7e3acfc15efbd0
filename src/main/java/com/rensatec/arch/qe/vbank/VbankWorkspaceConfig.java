/*
 * Immutable workspace settings, namely a directory path, a wait retry count and a wait delay, read
 * through fluent getters such as path().
 */
package com.rensatec.arch.qe.vbank;

import java.nio.file.Path;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public class VbankWorkspaceConfig {

	private final Path path;
	private final int waitRetries;
	private final long waitDelay;
	
}

/*
 * Immutable value for one candidate stub path, its validity and the warning to log when it is used
 * despite being invalid.
 */
package com.rensatec.arch.qe.vbank.sessionpath;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
@RequiredArgsConstructor
final class PathInfo {
	
	private final String path;
	private final Boolean valid;
	private final String warningMessage;
 
	/**
	 * Valid paths carry an empty warning, since one is logged only for invalid paths.
	 */
	static PathInfo validPath(String path) {
		return new PathInfo(path, true, "");
	}

	/**
	 * Invalid paths default to a deprecated-folder warning naming the path.
	 */
	static PathInfo invalidPath(String path) {
		return invalidPath(path, String.format("using a folder with a deprecated name for stubs: %s", path));
	}

	static PathInfo invalidPath(String path, String warningMessage) {
		return new PathInfo(path, false, warningMessage);
	}

}

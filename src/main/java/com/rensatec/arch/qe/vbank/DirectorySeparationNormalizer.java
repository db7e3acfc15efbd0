/*
 * Rewrites path separators to the running platform's: on Windows every '/' becomes a backslash,
 * elsewhere every backslash becomes '/'. For example, "a\b/c" turns into "a/b/c" on Linux.
 */
package com.rensatec.arch.qe.vbank;

import java.io.File;
import java.util.function.Function;

public final class DirectorySeparationNormalizer {

	private static final char LINUX_FOLDER_SEPARATOR = '/';
	private static final char WINDOWS_FOLDER_SEPARATOR = '\\';
	/**
	 * Chosen once, at class load, from File.separatorChar.
	 */
	private static final Function<String, String> NORMALIZE_DELEGATE_FUNCTION = 
			File.separatorChar == WINDOWS_FOLDER_SEPARATOR?
					DirectorySeparationNormalizer::fromLinuxToWindows:
					DirectorySeparationNormalizer::fromWindowsToLinux;

	private static String fromLinuxToWindows(final String filePath) {
		return filePath.replace(LINUX_FOLDER_SEPARATOR, WINDOWS_FOLDER_SEPARATOR);
	}

	private static String fromWindowsToLinux(final String filePath) {
		return filePath.replace(WINDOWS_FOLDER_SEPARATOR, LINUX_FOLDER_SEPARATOR);
	}

	private DirectorySeparationNormalizer() {
	}

	/**
	 * Null passes through as null.
	 */
	public static String normalizeDirectoryPath(final String subdirectory) {
		return subdirectory == null ? null : NORMALIZE_DELEGATE_FUNCTION.apply(subdirectory);
	}
}

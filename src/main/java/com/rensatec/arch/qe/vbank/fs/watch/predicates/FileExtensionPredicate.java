package com.rensatec.arch.qe.vbank.fs.watch.predicates;

import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Matches files whose name ends with one of the extensions, given without the dot.
 */
public class FileExtensionPredicate implements Predicate<Path> {

	private final String[] extensions;

	public FileExtensionPredicate(String... extensions) {
		this.extensions = extensions;
	}

	@Override
	public boolean test(Path path) {
		String name = path.getFileName().toString();
		return Stream.of(extensions).anyMatch(extension -> name.endsWith("." + extension));
	}

}

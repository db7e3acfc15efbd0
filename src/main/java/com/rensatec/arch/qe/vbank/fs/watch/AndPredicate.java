/*
 * Combines a list of predicates: a value passes only when all of them accept it, checking stops at
 * the first rejection, and an empty list accepts everything.
 */
package com.rensatec.arch.qe.vbank.fs.watch;

import java.util.List;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

/**
 * True when every predicate is.
 */
@RequiredArgsConstructor
public class AndPredicate<T> implements Predicate<T> {

	private final List<Predicate<T>> predicates;

	@Override
	public boolean test(T value) {
		return predicates.stream().allMatch(predicate -> predicate.test(value));
	}

}

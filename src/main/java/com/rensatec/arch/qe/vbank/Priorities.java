package com.rensatec.arch.qe.vbank;

import java.util.Comparator;

import javax.annotation.Priority;

/**
 * Orders hooks and providers by the javax.annotation.Priority on their class, lowest first;
 * unannotated ones go last.
 */
public final class Priorities {

	private Priorities() {
	}

	public static <T> Comparator<T> annotatedPriority() {
		return Comparator.comparingInt(o -> {
			Priority priority = o.getClass().getAnnotation(Priority.class);
			return priority == null ? Integer.MAX_VALUE : priority.value();
		});
	}

}

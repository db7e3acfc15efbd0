/*
 * Pairs a value with a string id; Lombok adds an all-arguments constructor and the fluent getters
 * id() and value().
 */
package com.rensatec.arch.qe.vbank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public class IdResource<T> {
	
	private String id;
	private T value;
	
}

/*
 * Pairs a namespace name with its backends keyed by backend name; Jackson builds it through the
 * annotated constructor and fluent getters read it back.
 */
package com.rensatec.arch.qe.vbank.namespaces.api;

import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

public class Namespace {
	
	@Accessors(fluent=true) @Getter private final String name;
	@Accessors(fluent=true) @Getter private final Map<String,Backend> backends;
	
	@JsonCreator
	public Namespace(@JsonProperty("name") String name, @JsonProperty("backends") Map<String,Backend> backends) {
		this.name=name;
		// Stays null when the JSON omits backends, which the HTTP layer uses to pick the name-only
		// create.
		this.backends=backends;
	}

}

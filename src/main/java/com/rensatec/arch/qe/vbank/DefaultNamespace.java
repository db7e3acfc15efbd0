/*
 * Holder for the backend map, keyed by name, that DefaultNamespaceHook uses to create the
 * namespace named default; read it with backends().
 */
package com.rensatec.arch.qe.vbank;

import com.rensatec.arch.qe.vbank.api.namespace.Backend;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@AllArgsConstructor
@Getter
public class DefaultNamespace {

	private final Map<String,Backend> backends;
	
}

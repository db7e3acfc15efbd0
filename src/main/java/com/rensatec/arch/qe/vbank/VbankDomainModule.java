/*
 * Jackson module registering AnySerializer to write jsoniter Any values during JSON serialization.
 */
package com.rensatec.arch.qe.vbank;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.jsoniter.any.Any;

public class VbankDomainModule extends SimpleModule{

	public VbankDomainModule() {
		addSerializer(Any.class, new AnySerializer());
	}
	
}

/*
 * Base for composite criteria. It holds the nested Where list and the connective that joins them,
 * both exposed through getters, and Where.asLogical casts to it.
 */
package com.rensatec.arch.qe.vbank.stub.data.criteria;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public abstract class LogicalOperation {
	
	private final List<Where> nestedWheres;
	
	private final BoolOperationType boolOperationType;

}

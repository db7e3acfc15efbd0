/*
 * Turns a parsed JSON value into one concrete Operation type.
 */
package com.rensatec.arch.qe.vbank.operation;

import com.jsoniter.any.Any;

public interface OperationDecoder<T extends Operation<?>> {

	T decode(Any any);

}

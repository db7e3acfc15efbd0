/*
 * Immutable pair of a model and its paging data as JSON values, read through the fluent accessors
 * model() and paging().
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.jsoniter.any.Any;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors( fluent = true )
@AllArgsConstructor
@Getter
public class ModelResult
{
	private final Any model;
	private final Any paging;
}

/*
 * Immutable search outcome, holding the matched entities and a JSON paging value, read through the
 * fluent accessors result() and paging().
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.jsoniter.any.Any;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors( fluent = true )
@AllArgsConstructor
@Getter
public class SearchResult
{
	private final List<Any> result;
	private final Any paging;
}

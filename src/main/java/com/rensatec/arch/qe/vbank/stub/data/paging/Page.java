/*
 * Immutable paging request made of a page number and a page size, read through the fluent
 * accessors page() and pageSize().
 */
package com.rensatec.arch.qe.vbank.stub.data.paging;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@RequiredArgsConstructor
@Accessors(fluent = true)
public class Page {
	
	private final int page;
	private final int pageSize;

}

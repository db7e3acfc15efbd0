/*
 * Builds the Page for a stub request from its context and page size.
 */
package com.rensatec.arch.qe.vbank.stub.paging;

import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.data.paging.Page;

public interface Pagination {

    Page build(StubContext ctx, Integer perPage);
}

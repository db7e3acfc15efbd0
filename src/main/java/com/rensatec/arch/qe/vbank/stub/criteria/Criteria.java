/*
 * A filter that produces a Where from a StubContext's values.
 */
package com.rensatec.arch.qe.vbank.stub.criteria;

import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.data.criteria.Where;

public interface Criteria {

    Where build(StubContext ctx);
}

/*
 * Joins several criteria into one Where. build builds each child against the same context, in list
 * order, and wraps the results in AndWhere when the combiner is AND and in OrWhere otherwise.
 * Children can themselves be combined, which produces nested trees.
 */
package com.rensatec.arch.qe.vbank.stub.criteria;

import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.data.criteria.AndWhere;
import com.rensatec.arch.qe.vbank.stub.data.criteria.OrWhere;
import com.rensatec.arch.qe.vbank.stub.data.criteria.Where;

import java.util.List;
import java.util.stream.Collectors;

public class CombinedCriteria implements Criteria {

    private final CriteriaCombiner combiner;
    private final List<Criteria> criterias;

    public CombinedCriteria(CriteriaCombiner combiner, List<Criteria> criterias) {
        this.combiner = combiner;
        this.criterias = criterias;
    }

    @Override
    public Where build(StubContext ctx) {
        if (combiner == CriteriaCombiner.AND) {
            return new AndWhere(criterias.stream().map(c -> c.build(ctx)).collect(Collectors.toList()));
        } else {
            // Every combiner other than AND, including null, takes this OR branch.
            return new OrWhere(criterias.stream().map(c -> c.build(ctx)).collect(Collectors.toList()));
        }
    }
}

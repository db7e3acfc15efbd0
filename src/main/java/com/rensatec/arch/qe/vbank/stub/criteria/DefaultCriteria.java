/*
 * Holds one comparison, made of a model field, an operator and a context field, and turns it into
 * the Where type for that operator. The context value is read only at build time, so the same
 * criteria can be built against different contexts. Lombok generates a constructor over the three
 * final fields and fluent getters named after them.
 */
package com.rensatec.arch.qe.vbank.stub.criteria;

import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.data.criteria.ContainsWhere;
import com.rensatec.arch.qe.vbank.stub.data.criteria.EqWhere;
import com.rensatec.arch.qe.vbank.stub.data.criteria.GtWhere;
import com.rensatec.arch.qe.vbank.stub.data.criteria.IgnoreCaseContainsWhere;
import com.rensatec.arch.qe.vbank.stub.data.criteria.IgnoreCaseEqWhere;
import com.rensatec.arch.qe.vbank.stub.data.criteria.LtWhere;
import com.rensatec.arch.qe.vbank.stub.data.criteria.MatchWhere;
import com.rensatec.arch.qe.vbank.stub.data.criteria.NeqWhere;
import com.rensatec.arch.qe.vbank.stub.data.criteria.Where;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
@RequiredArgsConstructor
public class DefaultCriteria implements Criteria {

    private final String modelField;
    private final Operator operator;

    private final ContextField contextField;

    @Override
    public Where build(StubContext ctx) {
        // Each branch reads contextField.get(ctx) exactly once, after the operator has been
        // matched.
        if (operator.equals(Operator.EQ)) {
            return new EqWhere(modelField, contextField.get(ctx));
        } else if (operator.equals(Operator.NEQ)) {
            return new NeqWhere(modelField, contextField.get(ctx));
        } else if (operator.equals(Operator.IEQ)) {
            return new IgnoreCaseEqWhere(modelField, contextField.get(ctx));
        } else if (operator.equals(Operator.CONTAINS)) {
            return new ContainsWhere(modelField, contextField.get(ctx));
        } else if (operator.equals(Operator.ICONTAINS)) {
            return new IgnoreCaseContainsWhere(modelField, contextField.get(ctx));
        } else if (operator.equals(Operator.MATCH)) {
            return new MatchWhere(modelField, contextField.get(ctx));
        } else if (operator.equals(Operator.LT)) {
            return new LtWhere(modelField, contextField.get(ctx));
        } else if (operator.equals(Operator.GT)) {
            return new GtWhere(modelField, contextField.get(ctx));
        } else {
            // All eight Operator constants have a branch, so this line is reached only if a
            // constant is added without one. A null operator fails earlier with a
            // NullPointerException at the first equals.
            throw new IllegalStateException();
        }
    }
}

/*
 * Updates matching records in a data collection. The set, increment and decrement clauses are
 * resolved against the request context and passed, with a filter built from the where criteria, to
 * the data provider. The provider returns a future, and its outcome completes or fails the
 * context.
 */
package com.rensatec.arch.qe.vbank.stub.actions.update;

import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.actions.StubAction;
import com.rensatec.arch.qe.vbank.stub.actions.find.CollectionSource;
import com.rensatec.arch.qe.vbank.stub.actions.find.DataCollectionSource;
import com.rensatec.arch.qe.vbank.stub.criteria.Criteria;
import com.jsoniter.annotation.JsonCreator;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;

import io.netty.util.concurrent.Future;

import java.util.Map;

import static com.google.common.collect.Maps.immutableEntry;
import static java.util.stream.Collectors.toMap;

public class UpdateStubAction implements StubAction {

    private final CollectionSource collection;

    private final Criteria criteria;

    private final UpdateAction set;

    private final UpdateAction increment;

    private final UpdateAction decrement;

    /**
     * The JSON keys update, where, set, increment and decrement feed the constructor. Any of the
     * three clauses may be null, since toValue accepts null.
     */
    @JsonCreator
    public UpdateStubAction(@JsonProperty("update") final CollectionSource collection,
                            @JsonProperty("where") final Criteria criteria,
                            @JsonProperty("set") final UpdateAction set,
                            @JsonProperty("increment") final UpdateAction increment,
                            @JsonProperty("decrement") final UpdateAction decrement) {
        this.collection = collection;
        this.criteria = criteria;
        this.set = set;
        this.increment = increment;
        this.decrement = decrement;
    }

    @Override
    public void apply(final StubContext ctx) {
        // An absent clause resolves to null, so the provider gets null rather than an empty map
        // for it.
        final Map<String, Any> setUpdate = toValue(ctx, set);
        final Map<String, Any> incrementUpdate = toValue(ctx, increment);
        final Map<String, Any> decrementUpdate = toValue(ctx, decrement);
        // The cast requires the source to be a DataCollectionSource, and any other kind throws
        // ClassCastException. The criteria are built from the context at call time.
        final Future<Void> updateFuture = ctx.dataProvider().update(ctx.namespace(), ctx.executor(),
                ((DataCollectionSource) collection).collection(),
                criteria.build(ctx), setUpdate, incrementUpdate, decrementUpdate);
        // Success calls done; a failed future passes its cause to fail, so errors reach the
        // context.
        updateFuture.addListener(f -> {
            if (f.isSuccess()) {
                ctx.done();
            } else {
                ctx.fail(f.cause());
            }
        });
    }

    /**
     * Evaluates every field for this request and keeps its key, so amount bound to a field
     * resolving to 10 becomes amount 10. Collectors.toMap throws NullPointerException if a field
     * resolves to null.
     */
    private Map<String, Any> toValue(final StubContext ctx, final UpdateAction action) {
        if (action != null) {
            return action.update().entrySet().stream()
                    .map(entry -> immutableEntry(entry.getKey(), entry.getValue().get(ctx)))
                    .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        return null;
    }
}

/*
 * Find action that searches a collection, either in the data provider or in a context field,
 * filters it by optional criteria and optional paging, and stores the resulting model in the stub
 * context. The data-provider path finishes in a future listener, while the context path runs
 * synchronously; both reach onResult, which marks the step done.
 */
package com.rensatec.arch.qe.vbank.stub.actions.find;

import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.actions.StubAction;
import com.rensatec.arch.qe.vbank.stub.criteria.Criteria;
import com.rensatec.arch.qe.vbank.stub.data.InMemoryDataProvider;
import com.rensatec.arch.qe.vbank.stub.data.ModelResult;
import com.rensatec.arch.qe.vbank.stub.data.SearchResult;
import com.rensatec.arch.qe.vbank.stub.data.criteria.Where;
import com.rensatec.arch.qe.vbank.stub.data.paging.Page;
import com.rensatec.arch.qe.vbank.stub.paging.Pagination;
import com.google.common.base.MoreObjects;
import com.jsoniter.annotation.JsonCreator;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;

import io.netty.util.concurrent.Future;

public class FindStubAction implements StubAction {

    // Default pagination: first page sized by the limit
    private static final Pagination DEFAULT_PAGINATION = (ctx,l)->new Page(1, l);
    
    private final CollectionSource collection;
    private final Criteria criteria;
    private final Pagination pagination;
    /**
     * When null, no page is built and every match is returned.
     */
    private final Integer limit;

    @JsonCreator
    public FindStubAction(@JsonProperty("find") CollectionSource collection, @JsonProperty("where") Criteria criteria, @JsonProperty("pagination") Pagination pagination, @JsonProperty("limit") Integer limit) {
        this.collection = collection;
        this.criteria = criteria;
        // With no pagination given, a limit of 10 becomes page 1 of size 10.
        this.pagination = MoreObjects.firstNonNull(pagination, DEFAULT_PAGINATION);
        this.limit = limit;
    }

    @Override
    public void apply(StubContext ctx) {
        if(collection instanceof DataCollectionSource) {
            // Missing criteria match every record, and a missing limit sends null paging.
            Future<SearchResult> future = ctx.dataProvider().get(ctx.namespace(),ctx.executor(),((DataCollectionSource)collection).collection(),criteria==null?Where.all():criteria.build(ctx),limit==null?null:pagination.build(ctx,limit));
            future.addListener(f->{
                if(f.isSuccess()) {
                    onResult(ctx, future.getNow());
                } else {
                    ctx.fail(f.cause());
                }
            });
        } else {
            // Any source that is not a data source is cast to a context source.
            ContextCollectionSource contextCollection = (ContextCollectionSource)collection;
            Any result = contextCollection.field().get(ctx);
            SearchResult searchResult = InMemoryDataProvider.find(result.asList(),criteria==null?Where.all():criteria.build(ctx),limit==null?null:pagination.build(ctx,limit));
            onResult(ctx, searchResult);
        }
    }

    private void onResult(StubContext ctx, SearchResult searchResult) {
        ModelResult result = getModel(searchResult);
        // No model, as from an empty find-one, closes the channel, yet the step is still marked
        // done below.
        if(result==null) {
            ctx.channel().close();
        } else {
            // Without an alias the result becomes the main model; with one it is kept under that
            // name, so results of several finds can be held side by side.
            if(collection.alias()==null) {
                ctx.model(result);
            } else {
                ctx.aliasedModel().put(collection.alias(), result);
            }
        }
        ctx.done();
    }

    /**
     * By default the model wraps the full list of matches together with its paging.
     */
    protected ModelResult getModel(SearchResult searchResult) {
        return new ModelResult(Any.wrap(searchResult.result()),searchResult.paging());
    }
    
}

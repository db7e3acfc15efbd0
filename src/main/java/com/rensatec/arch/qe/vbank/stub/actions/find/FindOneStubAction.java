/*
 * Find action that keeps only the first matching record instead of the whole list.
 */
package com.rensatec.arch.qe.vbank.stub.actions.find;

import com.rensatec.arch.qe.vbank.stub.actions.StubAction;
import com.rensatec.arch.qe.vbank.stub.criteria.Criteria;
import com.rensatec.arch.qe.vbank.stub.data.ModelResult;
import com.rensatec.arch.qe.vbank.stub.data.SearchResult;
import com.rensatec.arch.qe.vbank.stub.paging.Pagination;
import com.jsoniter.annotation.JsonCreator;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;

import java.util.Optional;

public class FindOneStubAction extends FindStubAction implements StubAction {
    
    @JsonCreator
    public FindOneStubAction(@JsonProperty("findOne") CollectionSource collection, @JsonProperty("where") Criteria criteria, @JsonProperty("pagination") Pagination pagination) {
        // No limit is passed, so the search runs without a page and the pagination argument is
        // never built.
        super(collection,criteria,pagination,null);
    }
    
    @Override
    protected ModelResult getModel(SearchResult searchResult) {
        // An empty result gives null, which makes the find action close the channel before
        // completing.
        Optional<Any> result = searchResult.result().stream().findFirst();
        if(result.isPresent()) {
            return new ModelResult(result.get(), searchResult.paging());
        }
        return null;
    }

}

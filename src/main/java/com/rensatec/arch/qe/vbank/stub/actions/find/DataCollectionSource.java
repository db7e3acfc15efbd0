/*
 * Source naming a collection in the data provider, which the find action queries asynchronously
 * within the context's namespace.
 */
package com.rensatec.arch.qe.vbank.stub.actions.find;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent=true)
public class DataCollectionSource extends CollectionSource {

    private final String collection;

    public DataCollectionSource(String collection, String alias) {
        super(alias);
        this.collection = collection;
    }

}

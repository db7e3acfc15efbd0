/*
 * Base for where a find action reads records; a non-null alias stores the result under that name.
 */
package com.rensatec.arch.qe.vbank.stub.actions.find;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent=true)
public abstract class CollectionSource {

    private final String alias;

    public CollectionSource(String alias) {
        this.alias = alias;
    }
}

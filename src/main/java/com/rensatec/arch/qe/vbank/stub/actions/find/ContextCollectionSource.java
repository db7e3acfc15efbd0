/*
 * Source whose records come from a field of the stub context; the find action turns that value
 * into a list and filters it in memory.
 */
package com.rensatec.arch.qe.vbank.stub.actions.find;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent=true)
public class ContextCollectionSource extends CollectionSource {

    private final ContextField field;

    public ContextCollectionSource(ContextField field, String alias) {
        super(alias);
        this.field = field;
    }

}

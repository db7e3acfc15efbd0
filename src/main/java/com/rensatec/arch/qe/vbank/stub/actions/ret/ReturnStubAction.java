/*
 * Base for reply actions; it holds the protocol binding that each subclass resolves against the
 * stub context for its response.
 */
package com.rensatec.arch.qe.vbank.stub.actions.ret;

import com.rensatec.arch.qe.vbank.stub.actions.StubAction;
import com.rensatec.arch.qe.vbank.stub.binding.Binding;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
public abstract class ReturnStubAction implements StubAction {

    private final Binding protocolBinding;

    public ReturnStubAction(final Binding protocolBinding) {
        this.protocolBinding = protocolBinding;
    }
}

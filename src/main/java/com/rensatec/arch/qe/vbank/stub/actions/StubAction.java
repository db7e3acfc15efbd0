/*
 * One step of a stub's behaviour, applied against the shared stub context.
 */
package com.rensatec.arch.qe.vbank.stub.actions;

import com.rensatec.arch.qe.vbank.stub.StubContext;

public interface StubAction {

    void apply(StubContext ctx);
    
}

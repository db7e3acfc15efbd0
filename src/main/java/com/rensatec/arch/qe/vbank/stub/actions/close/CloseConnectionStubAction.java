/*
 * Action that first marks the stub step done and then closes the channel of the connection being
 * served.
 */
package com.rensatec.arch.qe.vbank.stub.actions.close;

import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.actions.StubAction;

public class CloseConnectionStubAction implements StubAction {

    @Override
    public void apply(StubContext stubContext) {
        stubContext.done();
        stubContext.channel().close();
    }

}

/*
 * Action that postpones completion of the stub step by a fixed time.
 */
package com.rensatec.arch.qe.vbank.stub.actions.delay;

import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.actions.StubAction;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DelayStubAction implements StubAction {
    
    private final long value;
    private final TimeUnit unit;
    
    @Override
    public void apply(StubContext stubContext) {
        // Schedules done on the context's executor instead of sleeping, so no thread is blocked
        // during the wait.
        stubContext.executor().schedule(stubContext::done, value, unit);
    }

}

/*
 * Runs a Netty future listener after putting the execution value into the log4j ThreadContext
 * under EXECUTION_ID_THREAD_NAME. Log lines the listener writes then carry that value on whichever
 * thread completes the future.
 */
package com.rensatec.arch.netty.context.wrappers;

import static com.rensatec.arch.netty.context.interceptors.NettyTraceabilityConsts.EXECUTION_ID_THREAD_NAME;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import org.apache.logging.log4j.ThreadContext;

public class ListenerWrapper<X extends Future<?>> implements GenericFutureListener<X> {

	private final String execution;
	private final GenericFutureListener<X> wrapped;
	
	public ListenerWrapper(GenericFutureListener<X> wrapped, String execution) {
		this.execution=execution;
		this.wrapped=wrapped;
	}

	@Override
	public void operationComplete(X future) throws Exception {
		// The put comes before delegating so the value is already present when the listener logs;
		// an exception from the listener propagates after the put.
		ThreadContext.put(EXECUTION_ID_THREAD_NAME, execution);
		wrapped.operationComplete(future);
	}

}

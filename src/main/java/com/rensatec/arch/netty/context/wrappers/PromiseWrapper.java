/*
 * Lets code that completes a Netty promise also notify listeners that run with the execution
 * identifier in the logging thread context. Completion calls such as setSuccess, tryFailure and
 * cancel go to the wrapped promise. That promise then notifies the ListenerWrapper instances
 * registered through addListener. The listener map lets removeListener reach the registered
 * wrapper instead of the caller's own listener.
 */
package com.rensatec.arch.netty.context.wrappers;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.Promise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Promise counterpart of FutureWrapper. Every call goes to the wrapped promise, and only
 * addListener wraps the listener in a ListenerWrapper carrying the "execution" value, which
 * removeListener removes.
 */
public class PromiseWrapper<Y> implements Promise<Y> {

	private final Promise<Y> wrapped;
	/**
	 * Fixed at construction; every ListenerWrapper made by this instance carries it.
	 */
	private final String execution;
	/**
	 * Keys are listeners given to addListener and values are their wrappers, so repeated additions
	 * of one listener share a single wrapper.
	 */
	private final Map<GenericFutureListener<? extends Future<? super Y>>, GenericFutureListener<? extends Future<? super Y>>> listeners = new ConcurrentHashMap<>();

	/**
	 * Neither argument is checked; a null promise fails on the first delegated call.
	 */
	public PromiseWrapper(Promise<Y> wrapped,String execution) {
		this.wrapped=wrapped;
		this.execution=execution;
	}

	/**
	 * By the Netty Promise contract, set methods throw if the wrapped promise is already complete,
	 * while the try methods return false instead.
	 */
	@Override
	public Promise<Y> setSuccess(Y result) {
		return wrapped.setSuccess(result);
	}

	@Override
	public boolean trySuccess(Y result) {
		return wrapped.trySuccess(result);
	}

	@Override
	public Promise<Y> setFailure(Throwable cause) {
		return wrapped.setFailure(cause);
	}

	@Override
	public boolean tryFailure(Throwable cause) {
		return wrapped.tryFailure(cause);
	}

	/**
	 * Once this returns true, cancel on either the wrapper or the wrapped promise has no effect.
	 */
	@Override
	public boolean setUncancellable() {
		return wrapped.setUncancellable();
	}

	@Override
	public boolean isSuccess() {
		return wrapped.isSuccess();
	}

	@Override
	public boolean isCancellable() {
		return wrapped.isCancellable();
	}

	@Override
	public Throwable cause() {
		return wrapped.cause();
	}

	/**
	 * computeIfAbsent creates the wrapper only the first time a listener is seen. A null listener
	 * throws NullPointerException because ConcurrentHashMap allows no null keys.
	 */
	@Override
	public Promise<Y> addListener(GenericFutureListener<? extends Future<? super Y>> listener) {
		return wrapped.addListener(listeners.computeIfAbsent(listener, added -> new ListenerWrapper<>(added,execution)));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Promise<Y> addListeners(@SuppressWarnings("rawtypes") GenericFutureListener<? extends Future<? super Y>>... listeners) {
		return wrapped.addListeners(listeners);
	}

	/**
	 * A listener with no map entry, for example one passed to addListeners, is removed as itself.
	 */
	@Override
	public Promise<Y> removeListener(GenericFutureListener<? extends Future<? super Y>> listener) {
		return wrapped.removeListener(listeners.getOrDefault(listener, listener));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Promise<Y> removeListeners(@SuppressWarnings("rawtypes") GenericFutureListener<? extends Future<? super Y>>... listeners) {
		return wrapped.removeListeners(listeners);
	}

	@Override
	public Promise<Y> await() throws InterruptedException {
		return wrapped.await();
	}

	@Override
	public Promise<Y> awaitUninterruptibly() {
		return wrapped.awaitUninterruptibly();
	}

	@Override
	public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		return wrapped.await(timeout, unit);
	}

	@Override
	public boolean await(long timeoutMillis) throws InterruptedException {
		return wrapped.await(timeoutMillis);
	}

	@Override
	public boolean awaitUninterruptibly(long timeout, TimeUnit unit) {
		return wrapped.awaitUninterruptibly(timeout, unit);
	}

	@Override
	public boolean awaitUninterruptibly(long timeoutMillis) {
		return wrapped.awaitUninterruptibly(timeoutMillis);
	}

	@Override
	public Y getNow() {
		return wrapped.getNow();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return wrapped.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return wrapped.isCancelled();
	}

	@Override
	public boolean isDone() {
		return wrapped.isDone();
	}

	@Override
	public Y get() throws InterruptedException, ExecutionException {
		return wrapped.get();
	}

	@Override
	public Y get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return wrapped.get(timeout, unit);
	}

	@Override
	public Promise<Y> sync() throws InterruptedException {
		return wrapped.sync();
	}

	@Override
	public Promise<Y> syncUninterruptibly() {
		return wrapped.syncUninterruptibly();
	}

}

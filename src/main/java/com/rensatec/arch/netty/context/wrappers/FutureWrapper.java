/*
 * Decorates a Netty future so that listeners added one at a time run with an execution identifier
 * in the logging thread context. A map from each caller's listener to its ListenerWrapper lets
 * removeListener find the wrapper the wrapped future actually holds.
 */
package com.rensatec.arch.netty.context.wrappers;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Delegates every call to the wrapped future. Only addListener differs: it wraps the listener so
 * the "execution" value is put into the log4j ThreadContext before the listener runs, and
 * removeListener removes that wrapper.
 */
public class FutureWrapper<T> implements Future<T> {

	private final Future<T> wrapped;
	/**
	 * Set once at construction and passed to every ListenerWrapper this instance creates.
	 */
	private final String execution;
	/**
	 * Maps each listener given to addListener to its wrapper. Adding the same listener again
	 * reuses one wrapper, and removal can hand the wrapped future the object it really holds.
	 */
	private final Map<GenericFutureListener<? extends Future<? super T>>, GenericFutureListener<? extends Future<? super T>>> listeners = new ConcurrentHashMap<>();
	
	/**
	 * Neither argument is checked, so a null wrapped future fails only on the first delegated
	 * call.
	 */
	public FutureWrapper(Future<T> wrapped, String execution) {
		this.wrapped=wrapped;
		this.execution=execution;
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
	 * computeIfAbsent builds the wrapper only the first time a listener is seen. A null listener
	 * throws NullPointerException here, because ConcurrentHashMap allows no null keys.
	 */
	@Override
	public Future<T> addListener(GenericFutureListener<? extends Future<? super T>> listener) {
		return wrapped.addListener(listeners.computeIfAbsent(listener, added -> new ListenerWrapper<>(added,execution)));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Future<T> addListeners(@SuppressWarnings("rawtypes") GenericFutureListener<? extends Future<? super T>>... listeners) {
		return wrapped.addListeners(listeners);
	}

	/**
	 * A listener with no map entry, such as one passed to addListeners, is looked up under itself
	 * and removed unchanged.
	 */
	@Override
	public Future<T> removeListener(GenericFutureListener<? extends Future<? super T>> listener) {
		return wrapped.removeListener(listeners.getOrDefault(listener, listener));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Future<T> removeListeners(@SuppressWarnings("rawtypes") GenericFutureListener<? extends Future<? super T>>... listeners) {
		return wrapped.removeListeners(listeners);
	}

	@Override
	public Future<T> sync() throws InterruptedException {
		return wrapped.sync();
	}

	@Override
	public Future<T> syncUninterruptibly() {
		return wrapped.syncUninterruptibly();
	}

	@Override
	public Future<T> await() throws InterruptedException {
		return wrapped.await();
	}

	@Override
	public Future<T> awaitUninterruptibly() {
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
	public T getNow() {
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
	public T get() throws InterruptedException, ExecutionException {
		return wrapped.get();
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return wrapped.get(timeout, unit);
	}

}

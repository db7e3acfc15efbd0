/*
 * At server start, creates the namespace named default from the configured backends. If a
 * workspace is configured, every FileResourceProvider then loads and watches it. The start promise
 * completes right away when there is no workspace, after a direct read when waitRetries is zero or
 * less, and otherwise after WaitForResources, run at a fixed delay, sees the path appear or gives
 * up. A failure to create the namespace or a failure from any provider fails the start promise.
 */
package com.rensatec.arch.qe.vbank;

import com.rensatec.arch.qe.vbank.namespaces.Namespaces;
import com.rensatec.arch.qe.vbank.namespaces.api.Namespace;
import com.simplyti.service.hook.ServerStartHook;

import io.netty.channel.EventLoop;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;
import io.netty.util.concurrent.PromiseCombiner;
import io.netty.util.concurrent.ScheduledFuture;

import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class DefaultNamespaceHook implements ServerStartHook {

	public static final String DEFAULT_NAMESPACE_NAME = "default";

	private final DefaultNamespace defaultNamespace;
	private final Namespaces namespaces;
	private final Set<FileResourceProvider> fileResourceProvider;
	private final Optional<VbankWorkspace> workspace;

	@Inject
	public DefaultNamespaceHook(Namespaces namespaces, Set<FileResourceProvider> fileResourceProvider, DefaultNamespace defaultNamespace, Optional<VbankWorkspace> workspace) {
		this.namespaces = namespaces;
		this.fileResourceProvider = fileResourceProvider;
		this.defaultNamespace = defaultNamespace;
		this.workspace = workspace;
	}
	
	@Override
	public Future<Void> executeStart(EventLoop executor) {
		Promise<Void> promise = executor.newPromise();
		Future<Namespace> future = namespaces.create(DEFAULT_NAMESPACE_NAME,defaultNamespace.backends(),executor);
		future.addListener(f -> {
			if (f.isSuccess()) {
				readOrWaitForResources(DEFAULT_NAMESPACE_NAME, promise,executor);
			} else {
				promise.setFailure(f.cause());
			}
		});
		return promise;
	}

	private void readOrWaitForResources(String namespace, Promise<Void> promise,EventLoop startStopLoop) {
		if(this.workspace.isPresent()) {
			Path workspacePath = this.workspace.get().path();
			// Zero or negative retries means reading now, without checking that the path exists.
			int maxRetries = this.workspace.get().config().waitRetries();
			long delayInMillis = this.workspace.get().config().waitDelay();
			if (maxRetries<=0) {
				readResources(namespace, promise, startStopLoop);
			}else {
				// The first check runs after one delay, then once per delay. With 3 retries and a
				// 500 ms delay, checks run at 500, 1000 and 1500 ms.
				ScheduledFuture<?> scheduleWaitForResources = startStopLoop.scheduleWithFixedDelay(new WaitForResources(this, namespace, promise, startStopLoop, workspacePath, maxRetries), delayInMillis, delayInMillis, TimeUnit.MILLISECONDS);
				// Completing the promise, whether it succeeds or fails, stops the periodic checks.
				promise.addListener(f -> scheduleWaitForResources.cancel(false));
			}
		}else {
			// With no workspace there is nothing to load, so start succeeds once the namespace
			// exists.
			promise.setSuccess(null);
		}
	}

	/**
	 * Requires a present workspace, and both callers reach it only then. Each provider's handle
	 * future joins one combiner, so the promise fails if any provider fails and succeeds at once
	 * for an empty set.
	 */
	protected void readResources(String namespace, Promise<Void> promise, EventLoop startStopLoop) {
		PromiseCombiner combiner = new PromiseCombiner(startStopLoop);
		this.fileResourceProvider.forEach(fr -> combiner.add(fr.handle(this.workspace.get().watchService(), namespace, this.workspace.get().path(), startStopLoop)));
		combiner.finish(promise);
	}

	/**
	 * The Lombok constructor takes only the six final fields, in declaration order; attempt starts
	 * at 1 and reading at false.
	 */
	@RequiredArgsConstructor
	class WaitForResources implements Runnable {

		private final DefaultNamespaceHook namespaceHook;
		private final String namespace;
		private final Promise<Void> promise;
		private final EventLoop eventloop;
		private final Path workspacePath;
		private final int maxRetries;
		private int attempt = 1;
		private boolean reading;

		@Override
		public void run() {
			// Reading has started: later runs wait for the promise, whose completion stops the schedule.
			if (reading) {
				return;
			}
			log.debug("Try number {}", attempt);
			// Once the path exists, reading starts, once.
			if (workspacePath.toFile().exists()) {
				reading = true;
				this.namespaceHook.readResources(this.namespace, this.promise, this.eventloop);
			} else {
				// The post-increment compares the count before this miss. With maxRetries 3,
				// misses at attempts 1 and 2 continue, and the miss at attempt 3 fails the
				// promise.
				if ((attempt++) >= maxRetries) {
					NoSuchFileException error = new NoSuchFileException("Path " + workspacePath.toString() + " does not exist");
					log.error(error.getMessage());
					this.promise.setFailure(error);
				}
			}
		}
	}

}

/*
 * Loads files with chosen extensions from a subdirectory of a base directory and hands each file's
 * content to a subclass through handleNew. handle registers a watch and keeps a phase flag.
 * Callbacks that arrive while the flag is set go into a combiner, so the returned future completes
 * once those contents are read and handled, and fails if any of them failed. Later callbacks call
 * handleNew only on a successful read and report nothing back. dispose cancels the watch kept from
 * the most recent handle call.
 */
package com.rensatec.arch.qe.vbank;

import com.rensatec.arch.qe.vbank.fs.watch.FileSystemWatchService;
import com.rensatec.arch.qe.vbank.fs.watch.WatchRegister;
import com.rensatec.arch.qe.vbank.fs.watch.WatchRegister.FileWatch;

import io.netty.buffer.ByteBuf;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;
import io.netty.util.concurrent.PromiseCombiner;
import io.vavr.control.Try;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractFileResourceProvider implements FileResourceProvider {

	private final String[] extensions;
	private final String subDirectory;

	private WatchRegister watcher;

	/**
	 * The subdirectory is converted to the platform's separators once here; the extensions array
	 * is kept as given.
	 */
	protected AbstractFileResourceProvider(String subDirectory, String... extensions) {
		this.subDirectory=DirectorySeparationNormalizer.normalizeDirectoryPath(subDirectory);
		this.extensions=extensions;
	}

	@Override
	public Future<Void> handle(FileSystemWatchService fsWatch, String namespace, Path baseDir, EventExecutor executor) {
		PromiseCombiner combiner = new PromiseCombiner(executor);
		// True while the watch is being registered. The combiner rejects new futures once finish
		// has been called, so callbacks after that must take the other branch.
		AtomicBoolean isSync = new AtomicBoolean(true);
		Path directory = baseDir.resolve(this.subDirectory);
		this.watcher = fsWatch.watch(directory)
				.withExtensions(this.extensions)
				.forEach(fw -> {
					Path relative = directory.relativize(fw.path());
					if (isSync.get()) {
						combiner.add(addData(namespace, fw, relative, executor));
					} else {
						Future<ByteBuf> futureContent = fw.content();
						futureContent.addListener(f -> {
							if(f.isSuccess()) {
								handleNew(namespace, fw, relative, futureContent.getNow());
							}
						});
					}
		});
		isSync.set(false);
		// If no file was gathered, finish completes this promise successfully at once.
		Promise<Void> promise = executor.newPromise();
		combiner.finish(promise);
		return promise;
	}
	
	public void dispose() {
		if(this.watcher!=null) {
			watcher.cancel();
		}
	}
	
	protected abstract void handleNew(String namespace, FileWatch fw, Path relative, ByteBuf content);

	/**
	 * Returns one file's promise. It fails with the read error or with whatever handleNew throws,
	 * caught by Try; otherwise it succeeds with null.
	 */
	private Future<Void> addData(String namespace, FileWatch fw, Path relative, EventExecutor executor) {
		Promise<Void> promise = executor.newPromise();
		Future<ByteBuf> futureContent = fw.content();
		futureContent.addListener(f -> {
			if(f.isSuccess()) {
				Try.run(() -> handleNew(namespace, fw, relative, futureContent.getNow()))
					.onFailure(promise::setFailure)
					.onSuccess(none -> promise.setSuccess(null));
			} else {
				promise.setFailure(f.cause());
			}
		});
		return promise;
	}

}

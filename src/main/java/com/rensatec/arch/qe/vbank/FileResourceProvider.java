/*
 * Contract for loading resources of one kind from a base directory into a namespace; the returned
 * future tells the caller when loading has finished or failed.
 */
package com.rensatec.arch.qe.vbank;

import com.rensatec.arch.qe.vbank.fs.watch.FileSystemWatchService;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

import java.nio.file.Path;

public interface FileResourceProvider {

	Future<Void> handle(FileSystemWatchService fsWatch, String namespace, Path baseDir, EventExecutor executor);
	
}

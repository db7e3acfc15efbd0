/*
 * Owns one FileSystemWatchService bound to a single event loop taken from the group at
 * construction, and hands that same instance to every injection. It stops the service at server
 * stop, returning an already succeeded future, so shutdown does not wait on the service.
 */
package com.rensatec.arch.qe.vbank;

import com.rensatec.arch.qe.vbank.fs.watch.FileSystemWatchService;
import com.simplyti.service.hook.ServerStopHook;

import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.util.concurrent.Future;

import javax.inject.Inject;
import javax.inject.Provider;

public class FileSystemWatchServiceProvider implements Provider<FileSystemWatchService>, ServerStopHook {

	private final FileSystemWatchService service;
	
	@Inject
	public FileSystemWatchServiceProvider(EventLoopGroup eventloopgroup) {
		this.service = new FileSystemWatchService(eventloopgroup.next());
	}
	

	@Override
	public FileSystemWatchService get() {
		return service;
	}


	@Override
	public Future<Void> executeStop(EventLoop startStopLoop) {
		service.stop();
		return startStopLoop.newSucceededFuture(null);
	}

}

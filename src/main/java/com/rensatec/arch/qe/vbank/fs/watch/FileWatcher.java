/*
 * Callback given each newly found file passing the watch's predicate, as a FileWatch.
 */
package com.rensatec.arch.qe.vbank.fs.watch;

public interface FileWatcher {

	void file(WatchRegister.FileWatch file);
	
}

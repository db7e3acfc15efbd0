/*
 * Injectable holder that pairs the workspace config with its file system watch service, with
 * path() read from the config. Guice calls the Lombok-generated @Inject constructor.
 */
package com.rensatec.arch.qe.vbank;

import com.rensatec.arch.qe.vbank.fs.watch.FileSystemWatchService;

import java.nio.file.Path;

import javax.inject.Inject;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor(onConstructor=@__(@Inject))
public class VbankWorkspace {

	private final VbankWorkspaceConfig config;
	
	private final FileSystemWatchService watchService;
	
	public Path path() {
		return config.path();
	}
	
}

/*
 * Controls where recordings go: setFolder changes the shared default folder, while startSession
 * opens a separate folder under the returned session identifier until endSession.
 */
package com.rensatec.arch.qe.vbank.recorder;

import com.rensatec.arch.qe.vbank.TestMetadata;

public interface RecorderService {
	public void setFolder(String directory);
	public void setFolderOnCucumberMetadata(TestMetadata metadata, String baseDir);
	public String startSession(String folder);
	public String startSessionOnCucumberMetadata(TestMetadata metadata, String baseDir);
	public void endSession(String session);
}

/*
 * Immutable holder of one flag saying whether recording is enabled, fixed at construction.
 */
package com.rensatec.arch.qe.vbank.recorder.config;

public class RecordingConfig {

	private final boolean enabled;
	
	public RecordingConfig(boolean enabled) {
		this.enabled=enabled;
	}
	
	public boolean enabled() {
		return this.enabled;
	}
	
}

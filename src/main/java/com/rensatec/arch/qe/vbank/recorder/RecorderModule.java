/*
 * Wires the recorder into Guice: the enable flag becomes a RecordingConfig instance, the recording
 * hook joins the service request hooks and serves as RecorderService, RecordApi joins the API
 * providers, and the stub notifier joins the pre-stop hooks.
 */
package com.rensatec.arch.qe.vbank.recorder;

import com.rensatec.arch.qe.vbank.hook.ServiceRequestHook;
import com.rensatec.arch.qe.vbank.recorder.api.RecordApi;
import com.rensatec.arch.qe.vbank.recorder.config.RecordingConfig;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.simplyti.service.api.builder.ApiProvider;
import com.simplyti.service.hook.ServerPreStopHook;

import javax.inject.Singleton;

public class RecorderModule extends AbstractModule {

	private final boolean enableRecording;

	public RecorderModule(boolean enableRecording) {
		this.enableRecording = enableRecording;
	}

	@Override
	public void configure() {
		bind(RecordingConfig.class).toInstance(new RecordingConfig(enableRecording));

		bind(RecorderServiceRequestHook.class).in(Singleton.class);
		// The hook class is bound as a singleton first, so this set entry and the RecorderService
		// binding below resolve to that one shared instance, which holds every session folder and
		// in-progress recording.
		Multibinder.newSetBinder(binder(), ServiceRequestHook.class).addBinding().to(RecorderServiceRequestHook.class).in(Singleton.class);
		bind(RecorderService.class).to(RecorderServiceRequestHook.class).in(Singleton.class);

		Multibinder.newSetBinder(binder(), ApiProvider.class).addBinding().to(RecordApi.class).in(Singleton.class);

		// The same pattern is used here, so the notifier injected into the hook is the one whose
		// streams are ended at pre-stop.
		bind(RecordingStubNotifier.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), ServerPreStopHook.class).addBinding().to(RecordingStubNotifier.class).in(Singleton.class);
	}

}

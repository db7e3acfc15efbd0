/*
 * Exposes HTTP endpoints under /api/{namespace} for controlling recording. The PUT and metadata
 * POST routes clear that namespace's operations before pointing the recorder at a folder, while
 * the session routes start or end a recorder session without clearing anything. The GET route
 * subscribes the calling connection to the recording notifier for as long as the channel stays
 * open.
 */
package com.rensatec.arch.qe.vbank.recorder.api;

import com.rensatec.arch.qe.vbank.TestMetadata;
import com.rensatec.arch.qe.vbank.operation.Operations;
import com.rensatec.arch.qe.vbank.recorder.RecorderService;
import com.rensatec.arch.qe.vbank.recorder.RecordingStubNotifier;
import com.simplyti.service.api.builder.ApiBuilder;
import com.simplyti.service.api.builder.ApiProvider;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor=@__(@Inject))
public class RecordApi implements ApiProvider {

	private final RecorderService recorder;
	private final Operations operations;
	private final RecordingStubNotifier notifier;

	@Override
	public void build(ApiBuilder builder) {
		// The namespace's operations are cleared before the folder is set, so the new recording
		// starts from an empty operation set; the subdirectory query parameter is passed on as
		// given, and may be absent.
		builder.when().put("/api/{namespace}/record").then(ctx -> {
			operations.clear(ctx.pathParam("namespace"));
			recorder.setFolder(ctx.queryParam("subdirectory"));
			ctx.sendEmpty();
		});
		builder.when().post("/api/{namespace}/record-on-metadata").withRequestBodyType(TestMetadata.class).then(ctx -> {
			operations.clear(ctx.pathParam("namespace"));
			// The folder comes from the posted test metadata, optionally anchored at the basedir
			// query parameter.
			recorder.setFolderOnCucumberMetadata(ctx.body(), ctx.queryParam("basedir"));
			ctx.sendEmpty();
		});			
		builder.when().post("/api/{namespace}/record/sessions").then(ctx -> {
			// Returns whatever the recorder's startSession yields as the response body; no
			// operations are cleared here.
			ctx.send(recorder.startSession(ctx.queryParam("subdirectory")));
		});
		builder.when().post("/api/{namespace}/record-on-metadata/sessions").withRequestBodyType(TestMetadata.class).then(ctx -> {
			ctx.send(recorder.startSessionOnCucumberMetadata(ctx.body(), ctx.queryParam("basedir")));
		});
		builder.when().delete("/api/{namespace}/record/sessions/{id}").then(ctx -> {
			// The session id from the path is handed to the recorder, and an empty response
			// follows.
			recorder.endSession(ctx.pathParam("id"));
			ctx.sendEmpty();
		});
		builder.when().get("/api/{namespace}/record").then(ctx -> {
			// No response is sent here; the request context is registered with the notifier, which
			// keeps it for later use.
			notifier.register(ctx);
			// Unregistering on channel close stops the notifier from holding a context whose
			// connection is gone.
			ctx.channel().closeFuture().addListener(f -> notifier.unregister(ctx));
		});
	}

}

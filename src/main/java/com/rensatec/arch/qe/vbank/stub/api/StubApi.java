/*
 * Registers the HTTP endpoints that manage stubs per namespace: creating and deleting one stub on
 * a backend, switching a namespace's stub folder by subdirectory or by test metadata, and opening
 * and closing stub sessions. Single-stub calls go through FileResourceStubListener, while folder
 * and session calls go through Stubs. Both folder switches clear the namespace's operations first.
 * Asynchronous calls reply from a future listener rather than blocking the handler.
 */
package com.rensatec.arch.qe.vbank.stub.api;

import com.rensatec.arch.qe.vbank.IdResource;
import com.rensatec.arch.qe.vbank.TestMetadata;
import com.rensatec.arch.qe.vbank.operation.Operations;
import com.rensatec.arch.qe.vbank.stub.FileResourceStubListener;
import com.rensatec.arch.qe.vbank.stub.Stub;
import com.rensatec.arch.qe.vbank.stub.Stubs;
import com.rensatec.arch.qe.vbank.stub.exception.NoBackendFoundException;
import com.simplyti.service.api.builder.ApiBuilder;
import com.simplyti.service.api.builder.ApiProvider;
import com.simplyti.service.exception.NotFoundException;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class StubApi implements ApiProvider {

	private static final String NAMESPACE = "namespace";
	private static final String BACKEND = "backend";

	private final FileResourceStubListener fileResourceStubListener;
	private final Stubs stubs;
	private final Operations operations;

	@Override
	public void build(ApiBuilder builder) {
		// The raw body is parsed for this namespace and backend, then created; a null resource and
		// NoBackendFoundException both become a 404, and other exceptions are not caught here.
		builder.when().post("/api/{namespace}/backends/{backend}/stubs").then(ctx -> {
			String namespace = ctx.pathParam(NAMESPACE);
			String backend = ctx.pathParam(BACKEND);
			try {
			Stub<?> stub = parseStub(namespace, backend, ctx.body());
			IdResource<Stub<?>> resource = fileResourceStubListener.create(namespace, backend, stub);
			if (resource == null) {
				ctx.failure(new NotFoundException());
			} else {
				ctx.send(resource);
			}
			}catch(NoBackendFoundException e) {
				ctx.failure(new NotFoundException());
			}
		});

		// A malformed id makes UUID.fromString throw before remove runs; otherwise the reply is
		// empty, whatever remove found.
		builder.when().delete("/api/{namespace}/backends/{backend}/stubs/{id}").then(ctx -> {
			fileResourceStubListener.remove(ctx.pathParam(NAMESPACE), ctx.pathParam(BACKEND),
					UUID.fromString(ctx.pathParam("id")));
			ctx.sendEmpty();
		});
		
		builder.when().put("/api/{namespace}/stubs").then(ctx->{
			// Cleared synchronously before the folder change starts, so operations stay cleared
			// even when the change fails.
			operations.clear(ctx.pathParam(NAMESPACE));
			// The reply waits for the folder change; a failed change answers with its cause.
			stubs.changeFolder(ctx.pathParam(NAMESPACE), ctx.queryParam("subdirectory"),ctx.executor())
				.addListener(f->{
					if(f.isSuccess()) {
						ctx.sendEmpty();
					} else {
						ctx.failure(f.cause());
					}
				});
		});
		
		// Works like the folder switch above, but the folder is chosen from a TestMetadata body
		// instead of a subdirectory query parameter.
		builder.when().post("/api/{namespace}/stubs-on-metadata").withRequestBodyType(TestMetadata.class).then(ctx->{
			operations.clear(ctx.pathParam(NAMESPACE));
			stubs.changeFolderOnCucumberMetadata(ctx.pathParam(NAMESPACE), ctx.body(),ctx.executor())
				.addListener(f->{
					if(f.isSuccess()) {
						ctx.sendEmpty();
					} else {
						ctx.failure(f.cause());
					}
				});
		});
		
		// Session starts reply with the future's value on success and with its cause on failure.
		builder.when().post("/api/{namespace}/stubs/sessions").then(ctx->{
			stubs.startSession(
					ctx.pathParam(NAMESPACE),
					ctx.queryParam("subdirectory"),
					ctx.executor())
			.addListener(f->{
				if(f.isSuccess()) {
					ctx.send(f.getNow());
				} else {
					ctx.failure(f.cause());
				}
			});
		});
		
		builder.when().post("/api/{namespace}/stubs-on-metadata/sessions").withRequestBodyType(TestMetadata.class).then(ctx->{
			stubs.startSessionOnCucumberMetadata(
					ctx.pathParam(NAMESPACE),
					ctx.body(),
					ctx.executor())
			.addListener(f->{
				if(f.isSuccess()) {
					ctx.send(f.getNow());
				} else {
					ctx.failure(f.cause());
				}
			});
		});
		
		// The listener ignores the future's outcome, so the reply is empty even when ending the
		// session failed.
		builder.when().delete("/api/{namespace}/stubs/sessions/{sessionid}").then(ctx->{
			stubs.endSession(
					ctx.pathParam(NAMESPACE),
					ctx.pathParam("sessionid"),
					ctx.executor())
			.addListener(f->ctx.sendEmpty());
		});
	}

	/**
	 * readBytes advances the buffer's reader index, so this call consumes the body.
	 */
	public Stub<?> parseStub(String namespace, String backend, ByteBuf content) {
		byte[] data = new byte[content.readableBytes()];
		content.readBytes(data);
		return fileResourceStubListener.parse(namespace, backend, data);
	}

}

/*
 * Exposes the namespace registry over HTTP: POST creates, GET lists every name or looks up one,
 * DELETE removes. Asynchronous registry calls reply through future listeners that either send the
 * result or report the failure on the request context, so the handler returns before the reply is
 * sent.
 */
package com.rensatec.arch.qe.vbank.namespaces.api;

import com.rensatec.arch.qe.vbank.namespaces.Namespaces;
import com.simplyti.service.api.builder.ApiBuilder;
import com.simplyti.service.api.builder.ApiProvider;
import com.simplyti.service.api.serializer.json.TypeLiteral;
import com.simplyti.service.exception.NotFoundException;

import io.netty.util.concurrent.Future;

import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor=@__(@Inject))
public class NamespacesApi implements ApiProvider{

	private final Namespaces namespaces;
	
	@Override
	public void build(ApiBuilder builder) {
		
		builder.when().post("/api/namespaces")
			.withRequestBodyType(Namespace.class)
			.withResponseBodyType(Namespace.class)
			.then(ctx->{
				// Without a backends field the name-only create runs and the reply echoes the name
				// with an empty backend map.
				if (ctx.body().backends() == null) {
					this.namespaces.create(ctx.body().name());
					ctx.send(new Namespace(ctx.body().name(),Collections.emptyMap()));
				} else {
					Future<Namespace> future = this.namespaces.create(ctx.body().name(),ctx.body().backends(),ctx.executor());
					future.addListener(f->{
						if(f.isSuccess()) {
							// Reached only when every backend was created; any single backend
							// failure fails the whole request.
							ctx.send(future.getNow());
						}else {
							ctx.failure(f.cause());
						}
					});
				}
			});
		
		builder.when().get("/api/namespaces")
			.withResponseBodyType(new TypeLiteral<Collection<String>>() {})
			.then(ctx->ctx.send(this.namespaces.all()));
		
		builder.when().get("/api/namespaces/{id}")
			.withResponseBodyType(String.class)
			.then(ctx->{
			String namespace = this.namespaces.get(ctx.pathParam("id"));
			if(namespace==null) {
				// An unregistered name makes the registry return null, answered as not found.
				ctx.failure(new NotFoundException());
			}else {
				ctx.send(namespace);
			}
		});
		
		builder.when().delete("/api/namespaces/{id}")
			.then(ctx->{
				// Replies with an empty body once every namespaced resource has finished removal,
				// or reports the failure cause.
				Future<Void> future = this.namespaces.remove(ctx.pathParam("id"),ctx.executor());
				future.addListener(f->{
					if(f.isSuccess()) {
						ctx.sendEmpty();
					}else {
						ctx.failure(f.cause());
					}
				});
				
			});
	}

}

/*
 * Exposes the backend registry over REST under /api/namespaces/{namespace}/backends, where GET
 * lists all backends or fetches one, POST creates one and DELETE removes one. Reads are answered
 * synchronously. Create and remove pass the request's executor to Backends and answer from a
 * listener once the returned future completes.
 */
package com.rensatec.arch.qe.vbank.backends;

import com.rensatec.arch.qe.vbank.api.namespace.Backend;
import com.simplyti.service.api.builder.ApiBuilder;
import com.simplyti.service.api.builder.ApiProvider;
import com.simplyti.service.api.serializer.json.TypeLiteral;
import com.simplyti.service.exception.NotFoundException;

import io.netty.util.concurrent.Future;

import java.util.Collection;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor=@__(@Inject))
public class BackendsApi implements ApiProvider{

	private static final String NS = "namespace";

	private final Backends backends;

	@Override
	public void build(ApiBuilder builder) {
		builder.when()
			.get("/api/namespaces/{"+NS+"}/backends")
			.withResponseBodyType(new TypeLiteral<Collection<Backend>>() {})
			.then(ctx-> {
				Collection<Backend> list = backends.all(ctx.pathParam(NS));
				// A null collection is answered as not found, while an empty one is sent as an
				// empty list.
				if(list==null) {
					ctx.failure(new NotFoundException());
				}else {
					ctx.send(list);
				}
			})
			;
		builder.when()
			.get("/api/namespaces/{"+NS+"}/backends/{backend}")
			.withResponseBodyType(Backend.class)
			.then(ctx-> {
				Backend backend = backends.get(ctx.pathParam(NS), ctx.pathParam("backend"));
				if(backend==null) {
					ctx.failure(new NotFoundException());
				}else {
					ctx.send(backend);
				}
			})
			;

		builder.when()
			.post("/api/namespaces/{"+NS+"}/backends")
			.withRequestBodyType(Backend.class)
			.withResponseBodyType(Backend.class)
			.then(ctx-> {
				Future<Backend> future = backends.create(ctx.pathParam(NS), ctx.body(), ctx.executor());
				// The response is written only after the future completes, so a failed port bind
				// or an unknown namespace comes back as the request's failure.
				future.addListener(f->{
					if(f.isSuccess()) {
						ctx.send(future.getNow());
					} else {
						ctx.failure(f.cause());
					}
				});
			})
			;
		
		builder.when()
			.delete("/api/namespaces/{"+NS+"}/backends/{backend}")
			.then(ctx-> {
				// A successful delete returns an empty body, and a backend that does not exist
				// arrives as a future failed with NotFoundException.
				Future<Void> future = backends.remove(ctx.pathParam(NS), ctx.pathParam("backend"), ctx.executor());
				future.addListener(f->{
					if(f.isSuccess()) {
						ctx.sendEmpty();
					} else {
						ctx.failure(f.cause());
					}
				});
			})
			;
	}
	
}

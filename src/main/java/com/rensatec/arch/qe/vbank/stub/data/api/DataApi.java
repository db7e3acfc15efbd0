/*
 * Exposes two HTTP routes over a namespaced data store: POST stores a JSON body in a collection,
 * and GET filters a collection by query parameters. Each handler first maps the namespace path
 * segment through Namespaces and fails the request with NotFoundException when there is no
 * mapping. It then calls DataProvider on the request's executor.
 */
package com.rensatec.arch.qe.vbank.stub.data.api;

import com.rensatec.arch.qe.vbank.namespaces.Namespaces;
import com.rensatec.arch.qe.vbank.stub.data.DataProvider;
import com.rensatec.arch.qe.vbank.stub.data.SearchResult;
import com.rensatec.arch.qe.vbank.stub.data.criteria.AndWhere;
import com.rensatec.arch.qe.vbank.stub.data.criteria.EqWhere;
import com.rensatec.arch.qe.vbank.stub.data.criteria.Where;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.simplyti.service.api.builder.ApiBuilder;
import com.simplyti.service.api.builder.ApiProvider;
import com.simplyti.service.exception.NotFoundException;

import io.netty.util.concurrent.FastThreadLocal;
import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class DataApi implements ApiProvider {
	
	/**
	 * Per-thread slot holding the resolved namespace, written by the POST handler before each add.
	 */
	private final FastThreadLocal<String> currentThreadNs = new FastThreadLocal<>();
	
	private final DataProvider dataProvider;
	
	private final Namespaces namespaces;

	@Override
	public void build(ApiBuilder builder) {
		builder.when().post("/api/{namespace}/storage/{collection}")
			.then(ctx -> {
				String namespace = namespaces.get(ctx.pathParam("namespace"));
				if(namespace==null) {
					ctx.failure(new NotFoundException());
					return;
				}
				currentThreadNs.set(namespace);
				// Copies exactly the readable bytes of the body and parses them as JSON. The reply
				// is sent right after add is called, without waiting on anything add returns.
				byte[] data = new byte[ctx.body().readableBytes()];
				ctx.body().readBytes(data);
				dataProvider.add(namespace, ctx.executor(), ctx.pathParam("collection"), JsonIterator.deserialize(data));
				ctx.sendEmpty();
			});
		builder.when().get("/api/{namespace}/storage/{collection}")
			.then(ctx -> {
				String namespace = namespaces.get(ctx.pathParam("namespace"));
				if(namespace==null) {
					ctx.failure(new NotFoundException());
					return;
				}
				Map<String,List<String>> params = ctx.queryParams();
				List<Where> list = new ArrayList<>();
				for(Entry<String,List<String>> entry : params.entrySet()) {
					// Only the first value of each parameter is kept, wrapped as a string Any. For
					// example, ?age=3&age=4&name=ann yields EqWhere(age,"3") and
					// EqWhere(name,"ann") under one AndWhere, and a request with no parameters
					// gives an empty AndWhere.
					list.add(new EqWhere(entry.getKey(),Any.wrap(entry.getValue().get(0))));
				}
				Future<SearchResult> future = dataProvider.get(namespace,ctx.executor(), ctx.pathParam("collection"),new AndWhere(list),null);
				// Completion decides the reply: on success it sends the SearchResult's result,
				// otherwise it fails the request with the cause.
				future.addListener(f -> {
					if(f.isSuccess()) {
						ctx.send(future.getNow().result());
					}else {
						ctx.failure(f.cause());
					}
				});
			});
	}

}

/*
 * Exposes a POST endpoint that parses the request body as a contract of the type named by the type
 * query parameter. The contract is stored under the path's namespace and backend, and the reply is
 * the new id resource.
 */
package com.rensatec.arch.qe.vbank.contract;

import com.rensatec.arch.qe.vbank.IdResource;
import com.simplyti.service.api.builder.ApiBuilder;
import com.simplyti.service.api.builder.ApiProvider;
import com.simplyti.service.exception.NotFoundException;

import javax.inject.Inject;

public class ContractsApi implements ApiProvider {
	
	private final Contracts contracts;
	
	@Override
	public void build(ApiBuilder builder) {
		builder.when()
		.post("/api/{namespace}/{backend}/contracts")
		.then(ctx->{
			String namespace = ctx.pathParam("namespace");
			String backend = ctx.pathParam("backend");
			IdResource<Contract<?,?,?>> resource = this.contracts.create(namespace, backend, ctx.queryParam("type"), ctx.body());
			// A null from create covers a missing namespace, a missing backend, a missing parser
			// and a body that yields no contract alike, and all of these answer as not found.
			if(resource==null){
				ctx.failure(new NotFoundException());
			}else{
				ctx.send(resource);
			}
		});	
	}
	
	@Inject
	public ContractsApi(Contracts contracts) {
		this.contracts = contracts;
	}

}

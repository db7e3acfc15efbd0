/*
 * Declares the storage operations, each addressed by namespace and collection name and returning a
 * Netty future. The caller supplies the executor that the future belongs to.
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.rensatec.arch.qe.vbank.stub.data.criteria.Where;
import com.rensatec.arch.qe.vbank.stub.data.paging.Page;
import com.jsoniter.any.Any;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;

import java.util.Map;

public interface DataProvider
{
	Future<SearchResult> get( String namespace, EventExecutor executor, String collection, Where criteria,
							  Page pagination );

	Future<Void> add( String namespace, EventExecutor executor, String collection, Any any );

	/**
	 * Changes the entities that the criteria select, using three maps keyed by property name:
	 * patches, increments and decrements.
	 */
	Future<Void> update( String namespace, EventExecutor executor, String collection, Where criteria,
						 Map<String, Any> patches, Map<String, Any> increments, Map<String, Any> decrements );
}

/*
 * Builds an HttpInvokerOperation from a JSON stub definition, reading its "path", "class" and
 * "method" fields as strings and passing them in that order.
 */
package com.rensatec.arch.qe.vbank.httpinvoker.stub;

import com.rensatec.arch.qe.vbank.httpinvoker.request.HttpInvokerOperation;
import com.rensatec.arch.qe.vbank.operation.OperationDecoder;
import com.jsoniter.any.Any;

public class HttpInvokerOperationStubDecoder implements OperationDecoder<HttpInvokerOperation>{

	@Override
	public HttpInvokerOperation decode(Any any) {
		return new HttpInvokerOperation(any.get("path").toString(),any.get("class").toString(), any.get("method").toString());
	}
}

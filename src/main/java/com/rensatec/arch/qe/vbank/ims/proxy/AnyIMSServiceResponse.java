/*
 * Proxy response pairing the decoded full IMS response with the request, and with protocol data
 * and output as parsed jsoniter Any values. It always passes false for the parent's boolean
 * argument.
 */
package com.rensatec.arch.qe.vbank.ims.proxy;

import com.rensatec.arch.qe.vbank.ims.domain.FullIMSResponse;
import com.rensatec.arch.qe.vbank.proxy.response.ProxyDataServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

public class AnyIMSServiceResponse extends ProxyDataServiceResponse<FullIMSResponse>{

	public AnyIMSServiceResponse(ServiceRequest<?> request, Any protocolData, Any output, FullIMSResponse response) {
		super(request, protocolData, output, false, response);
	}

}

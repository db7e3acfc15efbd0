/*
 * Proxy response pairing the decoded full IMS response with the request, jsoniter protocol data
 * and the raw output bytes. It always passes false for the parent's boolean argument.
 */
package com.rensatec.arch.qe.vbank.ims.proxy;

import com.rensatec.arch.qe.vbank.ims.domain.FullIMSResponse;
import com.rensatec.arch.qe.vbank.proxy.response.ProxyRawServiceResponse;
import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.jsoniter.any.Any;

public class IMSServiceResponse extends ProxyRawServiceResponse<FullIMSResponse>{
	
	public IMSServiceResponse(ServiceRequest<?> request, Any protocolData, byte[] output, FullIMSResponse response) {
		super(request, protocolData, output, false, response);
	}
	
}

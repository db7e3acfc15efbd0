package com.rensatec.arch.qe.vbank.http.request.adapter;

import com.rensatec.arch.qe.vbank.http.request.HttpServiceRequest;
import com.rensatec.arch.qe.vbank.proxy.BackendProxy;
import com.rensatec.arch.qe.vbank.proxy.request.ProxiedRequestAdapter;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;

public class HttpProxiedRequestAdapter implements ProxiedRequestAdapter<HttpServiceRequest>{

    @Override
    public HttpServiceRequest adapt0(HttpServiceRequest request, BackendProxy backendProxy) {
        if(backendProxy.uri()==null) {
            return request;
        }
        FullHttpRequest original = request.request();
        String rewrittenUri = backendProxy.uri()+request.request().uri();
        // The original's content buffer and header objects are passed in as they are.
        DefaultFullHttpRequest newRequest = new DefaultFullHttpRequest(original.protocolVersion(), original.method(), rewrittenUri, original.content(), original.headers(), original.trailingHeaders());
        return new HttpServiceRequest(request.startInstant(), request.operationRequest(), request.data(), newRequest);
    }

}

package com.rensatec.arch.qe.vbank.http.request.adapter;

import com.rensatec.arch.qe.vbank.http.request.HttpServiceRequest;
import com.rensatec.arch.qe.vbank.proxy.BackendProxy;
import com.rensatec.arch.qe.vbank.proxy.request.ProxiedRequestAdapter;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;

public class HttpProxiedRequestAdapter implements ProxiedRequestAdapter<HttpServiceRequest>{

    @Override
    public HttpServiceRequest adapt0(HttpServiceRequest request, BackendProxy backendProxy) {
        FullHttpRequest original = request.request();
        String rewrittenUri = backendProxy.uri()==null ? original.uri() : backendProxy.uri()+original.uri();
        // The original's content buffer is shared; the headers are copied, so the forwarded request's
        // Host and Accept-Encoding leave the client's request as it came.
        DefaultFullHttpRequest newRequest = new DefaultFullHttpRequest(original.protocolVersion(), original.method(), rewrittenUri, original.content(), original.headers().copy(), original.trailingHeaders().copy());
        return new HttpServiceRequest(request.startInstant(), request.operationRequest(), request.data(), newRequest);
    }

}

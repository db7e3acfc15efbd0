/*
 * Response provider at priority 0 that asks Stubs for a stub matching the request. When one is
 * found, it runs that stub's actions with the matched request data as input and returns true;
 * returning false leaves the request to other providers.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.request.ServiceRequest;
import com.rensatec.arch.qe.vbank.response.provider.ResponseProvider;
import com.rensatec.arch.qe.vbank.stub.data.DataProvider;

import io.netty.channel.ChannelHandlerContext;

import javax.annotation.Priority;
import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
@Priority(0)
public class StubResponseProvider implements ResponseProvider {

    private final Stubs stubs;
    private final DataProvider dataProvider;

    @Override
    public boolean handle(String namespace, String protocol, String backend, String session, ChannelHandlerContext ctx, ServiceRequest<?> msg) {
        StubMatch stub = stubs.findStub(ctx, namespace, backend, session, msg);
        if (stub == null) {
            return false;
        }
        // The input is the data of the request returned by the stub's operation, not the raw
        // message.
        new StubContext(namespace, stub.request(), stub.stub().actions(), stub.request().data(), ctx, dataProvider).apply();
        return true;
    }
}

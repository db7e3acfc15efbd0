/*
 * Replies with the bound protocol part and no body at all, for stubs that only need to answer
 * without data.
 */
package com.rensatec.arch.qe.vbank.stub.actions.ret;

import com.rensatec.arch.qe.vbank.response.AbstractServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.binding.Binding;

public class NoneReturnStubAction extends ReturnStubAction {

    public NoneReturnStubAction(final Binding protocolBinding) {
        super(protocolBinding);
    }

    @Override
    public void apply(final StubContext ctx) {
        // An empty anonymous subclass is needed because AbstractServiceResponse is abstract. It
        // carries only the request, the protocol part and the literal "stub".
        final ServiceResponse result = new AbstractServiceResponse(ctx.request(),
                super.protocolBinding().bind(ctx), "stub") {
        };
        ctx.channel().writeAndFlush(result).addListener(f -> ctx.done());
    }
}

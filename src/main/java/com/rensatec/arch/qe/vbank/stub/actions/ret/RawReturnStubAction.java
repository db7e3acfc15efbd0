/*
 * Replies with binary content: a context field yields Base64 text, which is decoded into bytes and
 * sent with the bound protocol part.
 */
package com.rensatec.arch.qe.vbank.stub.actions.ret;

import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.binding.Binding;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.jsoniter.any.Any;

import java.util.Base64;

public class RawReturnStubAction extends ReturnStubAction {

    private final ContextField field;

    public RawReturnStubAction(final Binding protocolBinding, final ContextField field) {
        super(protocolBinding);
        this.field = field;
    }

    @Override
    public void apply(final StubContext ctx) {
        final Any any = field.get(ctx);
        // The basic Base64 decoder rejects invalid text with IllegalArgumentException before
        // anything is written, so ctx.done() is not reached. Example: "AQI=" yields the bytes 1
        // and 2.
        final RawServiceResponse result = new RawServiceResponse(ctx.request(),
                super.protocolBinding().bind(ctx), Base64.getDecoder().decode(any.toString()), "stub");
        ctx.channel().writeAndFlush(result).addListener(f -> ctx.done());
    }
}

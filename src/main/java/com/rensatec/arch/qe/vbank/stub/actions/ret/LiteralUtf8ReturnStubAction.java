/*
 * Replies with bytes taken from one context field: the field's value is turned into text, encoded
 * as UTF-8, and sent with the bound protocol part.
 */
package com.rensatec.arch.qe.vbank.stub.actions.ret;

import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.binding.Binding;
import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;

import io.netty.util.CharsetUtil;

public class LiteralUtf8ReturnStubAction extends ReturnStubAction {

    private final ContextField contextField;

    public LiteralUtf8ReturnStubAction(final Binding protocolBinding, final ContextField contextField) {
        super(protocolBinding);
        this.contextField = contextField;
    }

    @Override
    public void apply(StubContext ctx) {
        // The body is whatever toString of the resolved value gives, so the field's result is sent
        // as text and never parsed as JSON.
        final RawServiceResponse result = new RawServiceResponse(ctx.request(),
                super.protocolBinding().bind(ctx), contextField.get(ctx).toString().getBytes(CharsetUtil.UTF_8), "stub");
        // Completion is signalled from the write listener, after the flush has finished.
        ctx.channel().writeAndFlush(result).addListener(f -> ctx.done());
    }
}

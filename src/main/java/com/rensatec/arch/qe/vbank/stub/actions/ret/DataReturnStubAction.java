/*
 * Answers a request with a data response. The payload binding is evaluated against values taken
 * from the stub context, and the inherited protocol binding supplies the protocol part; both are
 * then written to the channel.
 */
package com.rensatec.arch.qe.vbank.stub.actions.ret;

import com.rensatec.arch.qe.vbank.response.DataServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.rensatec.arch.qe.vbank.stub.StubContext;
import com.rensatec.arch.qe.vbank.stub.binding.Binding;
import com.rensatec.arch.qe.vbank.stub.binding.DefaultBindingContext;
import com.jsoniter.annotation.JsonCreator;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class DataReturnStubAction extends ReturnStubAction {

    private final Binding binding;

    @JsonCreator
    public DataReturnStubAction(final Binding protocolBinding, final Binding binding) {
        super(protocolBinding);
        this.binding = binding;
    }

    @Override
    public void apply(StubContext ctx) {
        // All values come straight from the stub context except the slot between variables and
        // ctx(), which gets a JSON null wrapper.
        final Any result = binding.bind(new DefaultBindingContext(ctx.input(), ctx.channelData(),
                ctx.model(), ctx.aliasedModel(), ctx.variables(), Any.wrapNull(), ctx.ctx()));
        final ServiceResponse response = new DataServiceResponse(ctx.request(),
                super.protocolBinding().bind(ctx), result, "stub");
        // ctx.done() runs in the write future's listener, so the action completes only once the
        // flush finishes, whether or not it succeeded.
        ctx.channel().writeAndFlush(response).addListener(f -> ctx.done());
    }
}

/*
 * Binding context that exposes only an input value and the channel context; every other accessor
 * throws UnsupportedOperationException, so a binding evaluated against it may read only the input
 * and ctx.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.rensatec.arch.qe.vbank.stub.data.ModelResult;
import com.jsoniter.any.Any;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

public class InputBindingContext implements BindingContext {

    private final Any input;
    private final ChannelHandlerContext ctx;

    /**
     * Neither argument is checked; a null input or ctx is returned as is.
     */
    public InputBindingContext(final Any input, final ChannelHandlerContext ctx) {
        this.input = input;
        this.ctx = ctx;
    }

    @Override
    public ChannelHandlerContext ctx() {
        return this.ctx;
    }

    @Override
    public Any input() {
        return this.input;
    }

    @Override
    public ModelResult model() {
        // Model, alias, variable, current and channel data lookups have no source here and fail at
        // call time.
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ModelResult> aliasedModel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Any> variables() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Any current() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Any channelData() {
        throw new UnsupportedOperationException();
    }

}

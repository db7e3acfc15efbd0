/*
 * Looks up a value in the channel data by a nested path; the path array is passed as varargs to
 * Any.get, which walks one key per element.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

public class ChannelContextField implements ContextField {

	private final String[] path;

	public ChannelContextField(String[] path) {
		this.path = path;
	}

	@Override
	public Any get(BindingContext ctx) {
		return ctx.channelData().get((Object[]) path);
	}

}

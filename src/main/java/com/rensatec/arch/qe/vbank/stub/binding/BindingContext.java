/*
 * Read-only view of what a binding can draw on: request input, channel data, the model result
 * plain and by alias, variables, the current list element and the Netty channel context.
 */
package com.rensatec.arch.qe.vbank.stub.binding;

import com.rensatec.arch.qe.vbank.stub.data.ModelResult;
import com.jsoniter.any.Any;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

public interface BindingContext {
	
	Any input();

	Any channelData();

	ModelResult model();
	
	Map<String, ModelResult> aliasedModel();

	Map<String,Any> variables();

	Any current();

	ChannelHandlerContext ctx();

}

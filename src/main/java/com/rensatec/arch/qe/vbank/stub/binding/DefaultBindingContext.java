/*
 * Immutable BindingContext built from its seven parts; list bindings create one per element to set
 * a new current value.
 */
package com.rensatec.arch.qe.vbank.stub.binding;

import com.rensatec.arch.qe.vbank.stub.data.ModelResult;
import com.jsoniter.any.Any;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public class DefaultBindingContext implements BindingContext {

	private final Any input;
	private final Any channelData;
	private final ModelResult model;
	private final Map<String, ModelResult> aliasedModel;
	private final Map<String,Any> variables;
	private final Any current;
	private final ChannelHandlerContext ctx;

}

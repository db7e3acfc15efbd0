/*
 * Base for bindings that repeat a template over a list: the source field is read as a list, the
 * template is bound once per element, and the subclass shapes the collected results.
 */
package com.rensatec.arch.qe.vbank.stub.binding;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.jsoniter.any.Any;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractListBinding implements Binding {

	private final ContextField source;
	private final Binding binding;

	public AbstractListBinding(ContextField source, Binding binding) {
		this.source = source;
		this.binding = binding;
	}

	@Override
	public Any bind(BindingContext ctx) {
		List<Any> elements = source.get(ctx).asList();
		List<Any> list = new ArrayList<>(elements.size());
		// Each element gets a fresh context whose current() is that element, with every other part
		// copied from the outer context.
		elements.forEach(item -> 
			list.add(binding.bind(new DefaultBindingContext(
					ctx.input(), 
					ctx.channelData(), 
					ctx.model(),
					ctx.aliasedModel(), 
					ctx.variables(), 
					item, 
					ctx.ctx()))));

		return bind(list);
	}

	protected abstract Any bind(List<Any> innerBindings);

}

package com.rensatec.arch.qe.vbank.http.proxy.template.wrappers;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;

/**
 * Wrapper for template body content.
 */
public interface TemplateWrapper {

    /**
     * Escapes the content (if needed)
     * @param content the body to be parsed
     * @return the escaped content
     */
    String escape(String content);

    /**
     * Assures that no variable is left unwrapped
     * @param content the body to be parsed
     * @return the wrapped content
     */
    String wrap(String content);

    /**
     * Unwrap the body passing the binding context and decoder
     * @param content the body to be parsed
     * @param ctx the binding context
     * @param decoder the binding decoder
     * @return the unwrap content
     */
    String unwrap(String content, BindingContext ctx, BindingDecoder decoder);



}

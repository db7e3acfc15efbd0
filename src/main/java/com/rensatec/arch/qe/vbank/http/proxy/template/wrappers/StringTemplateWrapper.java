/*
 * Handles plain-text bodies as one single template. escape puts a backslash before each "$", and
 * wrap encloses the whole text in "$(...)" once it holds any "${...}" placeholder. unwrap resolves
 * the whole text through the decoder when it is a "$(...)" template, with or without quotes.
 */
package com.rensatec.arch.qe.vbank.http.proxy.template.wrappers;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StringTemplateWrapper implements TemplateWrapper {

    static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{[^}]+\\}");
    /**
     * Anchored to the whole string; DOTALL lets a template span several lines.
     */
    static final Pattern TEMPLATE_PATTERN = Pattern.compile("^(?:\")?\\$\\(.+\\)(?:\")?$", Pattern.DOTALL);


    @Override
    public String escape(String content) {
        return content.replaceAll("\\$", Matcher.quoteReplacement("\\$"));
    }

    @Override
    public String wrap(String content) {
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(content);
        if (matcher.find()) {
            return String.format("$(%s)", content);
        } else {
            return content;
        }
    }

    @Override
    public String unwrap(String content, BindingContext ctx, BindingDecoder decoder) {
        Matcher matcher = TEMPLATE_PATTERN.matcher(content);
        if (matcher.find()) {
            return decoder.contextField(content).get(ctx).toString();
        } else {
            return content;
        }
    }
}

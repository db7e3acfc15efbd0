/*
 * Handles XML bodies. wrap turns the text of simple elements into "$(...)" templates, meaning tags
 * without attributes whose text contains a "$" and no nested tags. unwrap replaces each element
 * text that is such a template with the value the decoder resolves.
 */
package com.rensatec.arch.qe.vbank.http.proxy.template.wrappers;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class XmlTemplateWrapper implements TemplateWrapper {

    private static final Pattern XML_TEMPLATE_PATTERN = Pattern.compile("(?:<[\\d\\w]+>)([^<>]+\\$[\\s\\S][^<>]+)(?:<\\/[\\d\\w]+>)");
    private static final Pattern GROUP_XML_VARIABLE_PATTERN = Pattern.compile("(?:>)(\\$\\([^<>]+\\))(?:<\\/)", Pattern.DOTALL | Pattern.MULTILINE);

    @Override
    public String escape(String content) {
        return content;
    }

    @Override
    public String wrap(String content) {
        Matcher matcher = XML_TEMPLATE_PATTERN.matcher(content);

        // each wrap inserts "$(" and ")", shifting later match offsets by 3
        int i = 0;
        while (matcher.find()) {
            int startIndex = matcher.start(1) + i * 3;
            // The matcher still reads the unmodified string. For "<a>x ${h} y</a>" the text spans
            // 3 to 11, so "$(" goes in at 3 and ")" at 13, giving "<a>$(x ${h} y)</a>".
            int endIndex = matcher.end(1) + 2 + i * 3;
            StringBuilder stringBuilder = new StringBuilder(content);
            stringBuilder.insert(startIndex, "$(");
            stringBuilder.insert(endIndex, ")");
            content = stringBuilder.toString();
            i++;
        }

        return content;
    }

    @Override
    public String unwrap(String content, BindingContext ctx, BindingDecoder decoder) {

        Matcher matcher = GROUP_XML_VARIABLE_PATTERN.matcher(content);
        while (matcher.find()) {
            // replace rewrites every copy of the same template text at once, while the matcher
            // keeps scanning the original content.
            content = content.replace(matcher.group(1), decoder.contextField(matcher.group(1)).get(ctx).toString());
        }

        return content;
    }

}

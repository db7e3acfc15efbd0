/*
 * Handles JSON bodies by leaving the text unescaped and working on one string literal at a time.
 * wrap turns each quoted string holding a "${...}" placeholder into a "$(...)" template inside the
 * same quotes. unwrap replaces each quoted "$(...)" template with the value the binding decoder
 * resolves, put back between quotes.
 */
package com.rensatec.arch.qe.vbank.http.proxy.template.wrappers;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class JsonTemplateWrapper implements TemplateWrapper{



    @Override
    public String escape(String content) {
        return content;
    }

    @Override
    public String wrap(String content) {
        // Each leaf keeps its quotes, so "$(" goes in after the opening quote, and
        // oldValue.length() + 1 is the old closing-quote index shifted by those two characters.
        // For example, "\"${x}\"" becomes "\"$(${x})\"".
        List<String> replaceList = findLeaves(content, StringTemplateWrapper.PLACEHOLDER_PATTERN);
        for (String oldValue : replaceList) {
            StringBuilder newValue = new StringBuilder(escape(oldValue));
            newValue.insert(1, "$(");
            newValue.insert(oldValue.length() + 1, ")");
            content = content.replace(oldValue, newValue.toString());
        }
        return content;
    }

    @Override
    public String unwrap(String content, BindingContext ctx, BindingDecoder decoder) {
        List<String> replaceList = findLeaves(content, StringTemplateWrapper.TEMPLATE_PATTERN);
        for (String oldValue : replaceList) {
            // Only the surrounding quotes are stripped, so the decoder receives the "$(...)" text
            // itself.
            String variable = oldValue.replaceAll("^\"", "").replaceAll("\"$", "");
            String value = decoder.contextField(variable).get(ctx).toString();
            content = content.replace(oldValue, String.format("\"%s\"", value));
        }
        return content;
    }

    /**
     * Collects every double-quoted literal, quotes included, that contains a match. A backslash
     * skips the next character, so an escaped quote does not end the literal, and keys are scanned
     * the same way as values.
     */
    private List<String> findLeaves(String content, Pattern pattern) {
        final Iterator<Integer> chars = content.chars().iterator();
        boolean intoLeaf = false;
        boolean escaped = false;
        StringBuilder leaf = new StringBuilder();
        List<String> leaves = Lists.newLinkedList();
        while (chars.hasNext()) {
            char current = (char) chars.next().intValue();
            if (intoLeaf) {
                leaf.append(current);
                if (escaped) {
                    escaped = false;
                } else {
                    if (current == '"') {
                        saveIfMatch(leaf.toString(), pattern, leaves);
                        leaf.setLength(0);
                        intoLeaf = false;
                    } else if (current == '\\') {
                        escaped = true;
                    }
                }
            } else {
                if (current == '"') {
                    intoLeaf = true;
                    leaf.append(current);
                }
            }
        }
        return leaves;
    }

    private void saveIfMatch(String leaf, Pattern pattern, List<String> leaves) {
        Matcher matcher = pattern.matcher(leaf);
        if (matcher.find()) {
            leaves.add(leaf);
        }
    }

}

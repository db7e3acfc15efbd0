/*
 * Decodes a pagination setting written as the JSON string nextPage(field) into a
 * NextPagePagination that reads that context field.
 */
package com.rensatec.arch.qe.vbank.stub.paging;

import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.jsoniter.JsonIterator;
import com.jsoniter.spi.Decoder;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaginationDecoder implements Decoder {

    /**
     * Group 1 is one or more characters other than ')', so "nextPage(abc)" yields "abc" and
     * "nextPage()" does not match.
     */
    private static final Pattern NEXT_PAGE_PATTERN = Pattern.compile("^nextPage\\(([^\\)]+)\\)$");
    private final BindingDecoder bindingDecoder;

    public PaginationDecoder(BindingDecoder bindingDecoder) {
        this.bindingDecoder = bindingDecoder;
    }

    @Override
    public Object decode(JsonIterator json) throws IOException {
        Matcher matcher = NEXT_PAGE_PATTERN.matcher(json.readString());
        if (matcher.matches()) {
            return new NextPagePagination(bindingDecoder.contextField(matcher.group(1)));
        } else {
            // Any other string, such as one with text outside the call, is rejected without a
            // message.
            throw new IllegalArgumentException();
        }
    }
}

/*
 * Turns a JSON criteria value into a Criteria tree. A string "field op expression" becomes a
 * DefaultCriteria whose right side is a context field from the BindingDecoder. An array becomes an
 * AND of its elements. An object holding an "or" or an "and" array becomes that combination, with
 * "or" checked first. Elements are decoded recursively through the same method.
 */
package com.rensatec.arch.qe.vbank.stub.criteria;

import com.rensatec.arch.qe.vbank.stub.binding.BindingDecoder;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.jsoniter.spi.Decoder;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CriteriaDecoder implements Decoder {

    /**
     * The field contains no whitespace, "=" or "!", and the operator has single spaces around it,
     * so "balance > $request.min" gives field balance, operator ">" and expression "$request.min".
     */
    private final static Pattern PATTERN = Pattern.compile("^([^\\s=!]+) (==|!=|\\?|~=|~|~\\?|<|>) (.*)$");

    private final BindingDecoder bindingDecoder;

    public CriteriaDecoder(BindingDecoder bindingDecoder) {
        this.bindingDecoder = bindingDecoder;
    }

    @Override
    public Object decode(JsonIterator json) throws IOException {
        return decode(json.readAny());
    }

    private Criteria decode(Any any) {
        if (any.valueType() == ValueType.STRING) {
            Matcher match = PATTERN.matcher(any.toString());
            if (match.matches()) {
                String modelField = match.group(1);
                Operator operator = Operator.parse(match.group(2));

                String contextExpression = match.group(3);

                return new DefaultCriteria(modelField, operator, bindingDecoder.contextField(contextExpression));
            } else {
                throw new IllegalArgumentException();
            }
        } else if (any.valueType() == ValueType.ARRAY) {
            return new CombinedCriteria(CriteriaCombiner.AND, asList(any));
        } else if (any.get("or").valueType() == ValueType.ARRAY) {
            return new CombinedCriteria(CriteriaCombiner.OR, asList(any.get("or")));
        } else if (any.get("and").valueType() == ValueType.ARRAY) {
            return new CombinedCriteria(CriteriaCombiner.AND, asList(any.get("and")));
        } else {
            // Reached for numbers, booleans, null, and objects that have no array under "or" or
            // "and".
            throw new IllegalArgumentException();
        }
    }

    private List<Criteria> asList(Any any) {
        return any.asList().stream().map(this::decode).collect(Collectors.toList());
    }
}

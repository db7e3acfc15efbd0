/*
 * Holds one input condition of a stub: a path resolved against the incoming request, plus either a
 * literal expected value or a MatchingField that decides for itself. SessionStubs resolves the
 * path for each request and keeps the stub only if every condition's isExpectedValue returns true.
 */
package com.rensatec.arch.qe.vbank.stub;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.LiteralField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.MatchingField;
import com.jsoniter.any.Any;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class InputMatch {
    private final ContextField path;
    private final Any expectedObj;
    private final MatchingField expectedMatchingField;


    public InputMatch(ContextField path, Any expectedObj) {
        this.path = path;
        this.expectedObj = expectedObj;
        this.expectedMatchingField = null;
    }

    /**
     * A LiteralField is evaluated once here, with a null context, and kept as a plain value. Any
     * other MatchingField is kept and consulted on every request. Anything else, null included, is
     * rejected.
     */
    public InputMatch(ContextField path, ContextField expectedMatchingField) {
        this.path = path;
        if(expectedMatchingField instanceof LiteralField) {
            this.expectedObj = ((LiteralField)expectedMatchingField).get(null);
            this.expectedMatchingField = null;
        } else if (expectedMatchingField instanceof MatchingField) {
            this.expectedObj = null;
            this.expectedMatchingField = (MatchingField) expectedMatchingField;
        } else{
            throw new IllegalArgumentException("expectedMatchingField="+expectedMatchingField+" is null or is not instanceof LiteralField or MatchingField");
        }
    }

    /**
     * Literal mode compares the unwrapped objects with equals, so a path that resolves to null, or
     * to an Any whose object is null, never matches.
     */
    public boolean isExpectedValue(Any value){
        boolean isExpectedValue = false;
        if(expectedObj!=null){
            if(value == null || value.object() ==  null) {
                isExpectedValue = false;
            }else{
                isExpectedValue = value.object().equals(expectedObj.object());
            }
        }else{
            isExpectedValue = expectedMatchingField.isExpectedValue(value);
        }
        return isExpectedValue;
    }
}

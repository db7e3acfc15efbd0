/*
 * Turns the delay entry of an action into a DelayStubAction, accepting either a duration string or
 * a plain number.
 */
package com.rensatec.arch.qe.vbank.stub.actions.delay;

import com.google.common.collect.ImmutableMap;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.jsoniter.spi.Decoder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DelayActionDecoder implements Decoder {

    /**
     * The whole string must match a count followed by one unit: 250ms gives 250 milliseconds, 2m
     * gives 2 minutes, and a fraction such as 1.5s fails.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("(\\d+)(ns|ms|s|m)");
    private static final Map<String,TimeUnit> UNITS = ImmutableMap.<String,TimeUnit>builder()
            .put("ns", TimeUnit.NANOSECONDS)
            .put("ms", TimeUnit.MILLISECONDS)
            .put("s", TimeUnit.SECONDS)
            .put("m", TimeUnit.MINUTES)
            .build();
            
    @Override
    public Object decode(JsonIterator json) throws IOException {
        Any any = json.readAny().get("delay");
        if(any.valueType()==ValueType.STRING) {
            Matcher matcher = DURATION_PATTERN.matcher(any.toString());
            if(matcher.matches()) {
                return new DelayStubAction(Long.parseLong(matcher.group(1)),UNITS.get(matcher.group(2)));
            }
            throw new IllegalArgumentException();
        } else if(any.valueType()==ValueType.NUMBER) {
            // A bare number is taken as milliseconds, so 500 waits half a second.
            return new DelayStubAction(any.toLong(),TimeUnit.MILLISECONDS); 
        } else {
            // Any other type, including a missing or null delay, is rejected.
            throw new IllegalArgumentException();
        }
    }

}

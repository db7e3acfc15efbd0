/*
 * Builds a FutureTimeContextField from "$future('15m')", giving an amount of 15 and the unit
 * MINUTES. The suffix d, h, m or s is mapped to a ChronoUnit.
 */
package com.rensatec.arch.qe.vbank.stub.binding.functions;

import com.rensatec.arch.qe.vbank.stub.binding.fields.ContextField;
import com.rensatec.arch.qe.vbank.stub.binding.fields.FutureTimeContextField;
import com.google.common.collect.ImmutableMap;

import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FutureTimeFunction extends FieldFunction {

    private final static Pattern DURATION_PATTERN = Pattern.compile("(\\d+)(d|h|m|s)");

    private final static Map<String, ChronoUnit> UNITS = ImmutableMap.<String, ChronoUnit> builder()
            .put("d", ChronoUnit.DAYS)
            .put("h", ChronoUnit.HOURS)
            .put("m", ChronoUnit.MINUTES)
            .put("s", ChronoUnit.SECONDS)
            .build();

    public FutureTimeFunction() {
        // The group excludes the quotes and accepts only digits followed by one unit letter.
        super("^\\$future\\('(\\d+[dhms])'\\)$");
    }

    @Override
    protected ContextField build(String value) {
        final Matcher matcher = DURATION_PATTERN.matcher(value);
        // The outer pattern has already admitted only text of this shape, so this always matches.
        // It must run before group() may be called.
        matcher.matches();
        // A digit run too large for a long throws NumberFormatException.
        final long time = Long.parseLong(matcher.group(1));
        final ChronoUnit unit = UNITS.get(matcher.group(2));
        return new FutureTimeContextField(time, unit);
    }

}

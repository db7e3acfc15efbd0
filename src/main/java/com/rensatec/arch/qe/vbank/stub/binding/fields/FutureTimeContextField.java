/*
 * Produces a timestamp offset from the moment of each call, formatted as an ISO zoned string in
 * UTC.
 */
package com.rensatec.arch.qe.vbank.stub.binding.fields;

import com.rensatec.arch.qe.vbank.stub.binding.BindingContext;
import com.jsoniter.any.Any;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class FutureTimeContextField implements ContextField {

    private final long time;
    private final ChronoUnit unit;

    public FutureTimeContextField(long time, ChronoUnit unit) {
        this.time = time;
        this.unit = unit;
    }

    @Override
    public Any get(BindingContext ctx) {
        LocalDateTime now = LocalDateTime.now();
        // The local wall-clock time is read in the system default zone and converted to UTC before
        // formatting, so the text ends in Z. A negative amount gives a time in the past.
        String value = now.plus(time, unit).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
        return Any.wrap(value);
    }

}

/*
 * Registers two jsoniter native encoders, one for plain BigDecimal and one for BigDecimalAny, so
 * that both serialize as a bare JSON number taken from the decimal's toString. registerEncoders
 * must run before the serialization that should use these encoders, and because
 * JsonStream.registerNativeEncoder is static the registration affects every later JsonStream use.
 */
package com.rensatec.arch.qe.vbank.stub.binding.numbers;

import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.Encoder;

import java.io.IOException;
import java.math.BigDecimal;

public class BigDecimalEncoder {

    private BigDecimalEncoder() {
    }

    public static void registerEncoders() {
        Encoder.ReflectionEncoder bigDecimalEncoder = new Encoder.ReflectionEncoder() {
            public void encode(final Object obj, final JsonStream stream) throws IOException {
                BigDecimal val = (BigDecimal) obj;
                // writeRaw emits the text unquoted, so 12.50 is written as the number 12.50 with
                // its scale kept.
                stream.writeRaw(val.toString());
            }

            public Any wrap(Object obj) {
                return new BigDecimalAny((BigDecimal)obj);
            }
        };

        Encoder.ReflectionEncoder bigDecimalEncoderAny = new Encoder.ReflectionEncoder() {
            public void encode(final Object obj, final JsonStream stream) throws IOException {
                BigDecimalAny val = (BigDecimalAny) obj;
                stream.writeRaw(val.toBigDecimal().toString());
            }

            public Any wrap(Object obj) {
                // The object is already an Any, so it is returned as is.
                return (Any) obj;
            }
        };

        JsonStream.registerNativeEncoder(BigDecimal.class, bigDecimalEncoder);
        JsonStream.registerNativeEncoder(BigDecimalAny.class, bigDecimalEncoderAny);
    }
}

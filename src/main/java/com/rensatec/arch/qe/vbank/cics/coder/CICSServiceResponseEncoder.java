/*
 * Converts a service response into a CICS response whose header format mirrors the request's input
 * header: PS9 input gets a PS9 header, any other gets PS10. Response and process-control codes
 * come from the response's protocol data when given as strings, and otherwise default to OK and no
 * errors. Raw responses supply the body bytes, while others get an empty body. The result is
 * written onward, and an operation response event fires when that write completes.
 */
package com.rensatec.arch.qe.vbank.cics.coder;

import com.rensatec.arch.qe.vbank.channel.events.ServiceOperationResponseEvent;
import com.rensatec.arch.qe.vbank.cics.domain.CICSOutputSHeader;
import com.rensatec.arch.qe.vbank.cics.domain.CICSResponse;
import com.rensatec.arch.qe.vbank.cics.domain.PS10InputHeader;
import com.rensatec.arch.qe.vbank.cics.domain.PS10OutputHeader;
import com.rensatec.arch.qe.vbank.cics.domain.PS10ResponseType;
import com.rensatec.arch.qe.vbank.cics.domain.PS9InputHeader;
import com.rensatec.arch.qe.vbank.cics.domain.PS9OutputHeader;
import com.rensatec.arch.qe.vbank.cics.domain.PS9ResponseType;
import com.rensatec.arch.qe.vbank.cics.domain.ProcessControll;
import com.rensatec.arch.qe.vbank.cics.request.CicsServiceRequest;
import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

@ChannelHandler.Sharable
public class CICSServiceResponseEncoder extends MessageToMessageEncoder<ServiceResponse> {

    @Override
    protected void encode(final ChannelHandlerContext ctx, final ServiceResponse response, final List<Object> out)
            throws Exception {
        // The response must come from a CICS service request, because the input header and
        // operation are read from it.
        final CicsServiceRequest request = (CicsServiceRequest) response.request();
        CICSOutputSHeader header;
        // Only PS9 is tested, so any other input header is cast as PS10.
        if (request.request().header() instanceof PS9InputHeader) {
            final PS9InputHeader inputHeader = (PS9InputHeader) request.request().header();
            header = PS9OutputHeader.builder()
                    .responseType(protocolData(response, "responseType", PS9ResponseType.class, PS9ResponseType.OK))
                    .processControl(
                            protocolData(response, "processControl", ProcessControll.class, ProcessControll.NO_ERRORS))
                    .sequenceNumber(inputHeader.sequenceNumber())
                    .build();
        } else {
            final PS10InputHeader inputHeader = (PS10InputHeader) request.request().header();
            header = PS10OutputHeader.builder()
                    .responseType(
                            protocolData(response, "responseType", PS10ResponseType.class, PS10ResponseType.OK))
                    .clientId(inputHeader.clientContractId())
                    .userLogon(inputHeader.userLogon())
                    .accessCode(inputHeader.accessCode())
                    .userAgent(inputHeader.userAgent())
                    .authFlag(inputHeader.authFlag())
                    .authNumber(inputHeader.authNumber())
                    .uuid("XXXXXXXXXXX")
                    .executionTime("000041")
                    .build();
        }
        CICSResponse cicsResponse;
        if (response instanceof RawServiceResponse) {
            // Wrapping shares the raw bytes without copying them. The raw response encoder
            // releases this message after its write.
            cicsResponse = new CICSResponse(header, Unpooled.wrappedBuffer(((RawServiceResponse) response).raw()));
        } else {
            cicsResponse = new CICSResponse(header, Unpooled.EMPTY_BUFFER);
        }
        // The listener fires whether the write succeeded or failed, and it attaches JSON null as
        // protocol data.
        ctx.write(cicsResponse).addListener(
                f -> ctx.pipeline().fireUserEventTriggered(new ServiceOperationResponseEvent(
                        request.operationRequest(), response, Any.wrapNull())));
    }

    /**
     * Looks up the key in the response's protocol data. Only a string value is converted, by exact
     * enum constant name, so the string "OK" with PS9ResponseType gives PS9ResponseType.OK. Any
     * other value type yields the default. A string that names no constant makes Enum.valueOf
     * throw IllegalArgumentException.
     */
    private <T extends Enum<T>> T protocolData(final ServiceResponse response, final String key,
            final Class<T> clazz, final T defaultValue) {
        final Any value = response.protocolData().get(key);
        if (value.valueType() == ValueType.STRING) {
            return Enum.valueOf(clazz, value.toString());
        }
        return defaultValue;
    }
}

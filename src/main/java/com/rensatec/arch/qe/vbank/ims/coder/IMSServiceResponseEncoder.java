/*
 * Turns service-layer responses into IMS responses and passes anything else through unchanged. A
 * DataServiceResponse with no output and no headers becomes a request status message; other data,
 * raw and remaining responses become a FullIMSResponse whose body is built from the contract's
 * header and output fields or taken as is. Return and reason codes come from protocolData,
 * defaulting to 40 and 1, and an event with those codes fires once the write completes.
 */
package com.rensatec.arch.qe.vbank.ims.coder;

import com.rensatec.arch.qe.vbank.channel.events.ServiceOperationResponseEvent;
import com.rensatec.arch.qe.vbank.common.host.contract.HostContract;
import com.rensatec.arch.qe.vbank.common.host.domain.IMSDataParser;
import com.rensatec.arch.qe.vbank.ims.domain.CSMFlag1;
import com.rensatec.arch.qe.vbank.ims.domain.DefaultRequestStatusMessageResponse;
import com.rensatec.arch.qe.vbank.ims.domain.FullIMSResponse;
import com.rensatec.arch.qe.vbank.ims.domain.IMSResponse;
import com.rensatec.arch.qe.vbank.response.DataServiceResponse;
import com.rensatec.arch.qe.vbank.response.RawServiceResponse;
import com.rensatec.arch.qe.vbank.response.ServiceResponse;
import com.google.common.collect.ImmutableMap;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.AttributeKey;

import java.util.Collections;
import java.util.EnumSet;

@ChannelHandler.Sharable
public class IMSServiceResponseEncoder extends ChannelOutboundHandlerAdapter {
  /**
   * Same name as IMSRequestHandler.CONTRACT_ATT, so this reads the contract that handler stored,
   * typed as HostContract.
   */
  public static final AttributeKey<HostContract> CONTRACT_ATT = AttributeKey.valueOf(IMSRequestHandler.CONTRACT_ATT.name());

  @Override
  public void write(final ChannelHandlerContext ctx, final Object obj, final ChannelPromise promise) throws Exception {
    if (obj instanceof ServiceResponse) {
      final ServiceResponse msg = (ServiceResponse) obj;
      final IMSResponse response;
      if (msg instanceof DataServiceResponse) {
        final DataServiceResponse dataResponse = (DataServiceResponse) msg;
        if (dataResponse.output().size() <= 0 && dataResponse.protocolData().get("headers").size() <= 0) {
          response = new DefaultRequestStatusMessageResponse(Collections.emptySet(), (short) 0,
            getInt(msg.protocolData().get("returnCode"), 40), getInt(msg.protocolData().get("reasonCode"), 1));
        } else {
          response = buildDataresponse(ctx, dataResponse);
        }
      } else if (msg instanceof RawServiceResponse) {
        // wrappedBuffer wraps the raw array without copying it, and no trailing 0xFF is added
        // here, unlike the built bodies.
        response = fullResponse(msg.protocolData(), Unpooled.wrappedBuffer(((RawServiceResponse) msg).raw()));
      } else {
        // Other responses get only the header, with a flag saying whether the contract defines
        // output fields.
        final HostContract contract = msg.request().attr(CONTRACT_ATT).get();
        final ByteBuf buffer = ctx.alloc().buffer();
        IMSDataParser.writeHeader(buffer, contract.operation().transactionCode(), msg.request().data(), msg.protocolData(),
          contract.outputFields().size() > 0);
        buffer.writeByte(0xFF);
        response = fullResponse(msg.protocolData(), buffer);
      }
      // The listener fires whether or not the write succeeded.
      ctx.write(response, promise).addListener(f -> ctx.pipeline().fireUserEventTriggered(
        new ServiceOperationResponseEvent(msg.request().operationRequest(), msg, protocolData(msg.protocolData()))));
    } else {
      ctx.write(obj, promise);
    }
  }

  private FullIMSResponse buildDataresponse(final ChannelHandlerContext ctx, final DataServiceResponse msg) {
    final HostContract contract = msg.request().attr(CONTRACT_ATT).get();
    final ByteBuf buffer = ctx.alloc().buffer();
    IMSDataParser.writeHeader(buffer, contract.operation().transactionCode(), msg.request().data(), msg.protocolData(),
      contract.outputFields().size() > 0);
    IMSDataParser.write(buffer, msg.output(), contract.outputFields().values(), -1);
    buffer.writeByte(0xFF);
    return fullResponse(msg.protocolData(), buffer);
  }

  /**
   * Keeps only the two codes for the event, each a number or its default.
   */
  private Any protocolData(final Any protocolData) {
    return Any
      .wrap(ImmutableMap.builder().put("returnCode", getInt(protocolData.get("returnCode"), 40))
        .put("reasonCode", getInt(protocolData.get("reasonCode"), 1)).build());
  }

  /**
   * ACK_REQUIRED asks the client for an ACK, which IMSRequestHandler turns into the request status
   * message that completes the write.
   */
  private FullIMSResponse fullResponse(final Any protocolData, final ByteBuf data) {
    return new FullIMSResponse(EnumSet.of(CSMFlag1.ACK_REQUIRED, CSMFlag1.PROTOCOL_LEVEL_AVAILABLE), (short) 0,
      getInt(protocolData.get("returnCode"), 40), getInt(protocolData.get("reasonCode"), 1), data);
  }

  /**
   * Only a NUMBER value is converted; a missing field or a string such as "8" yields the default,
   * so an absent returnCode becomes 40.
   */
  private int getInt(final Any any, final int defaultValue) {
    if (any.valueType() == ValueType.NUMBER) {
      return any.toInt();
    }
    return defaultValue;
  }
}
